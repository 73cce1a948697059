package yo.lib.town.house;

/**
 * A room of a house; its RoomLight reads the house.
 */
public class Room {
    private final House myHouse;

    public Room(House house) {
        myHouse = house;
    }

    public House getHouse() {
        return myHouse;
    }
}
