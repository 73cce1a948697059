// Stand-in for the engine's texture atlas: hands out its named textures, all icon-sized (24 dp); holds no pixels.
package rs.lib.resource;

import android.content.res.Resources;

import rs.lib.display.Texture;

public class TextureAtlas {
    public Texture getTexture(String name) {
        float size = 24 * Resources.getSystem().getDisplayMetrics().density;
        return new Texture(name, size, size);
    }
}
