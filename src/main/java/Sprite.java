/**
 * An animated node. It plays an animation (tick counts its frames) and may follow an input buffer,
 * whose waiting moves make it busy and whose full state makes it blocked.
 */
public class Sprite extends Channel {
    public Animation animation;
    public boolean busy;
    public boolean blocked;
    public int tick;
    public int layer;
    public int anchor;
    public Template template;
    public Buffer buffer;
    public boolean primary;

    /**
     * Every constructor chains down to this one, so layer is always set; the others only add
     * template, anchor, buffer and primary, leaving the rest at Java defaults.
     */
    public Sprite(int layer) {
        this.layer = layer;
    }

    public Sprite(Template template, int layer) {
        this(layer);
        this.template = template;
    }

    public Sprite(Template template, int layer, int anchor) {
        this(template, layer);
        this.anchor = anchor;
    }

    public Sprite(Buffer buffer, Template template, int layer) {
        this(template, layer);
        this.buffer = buffer;
    }

    public Sprite(Buffer buffer, Template template, boolean primary, int layer) {
        this(buffer, template, layer);
        this.primary = primary;
    }
}
