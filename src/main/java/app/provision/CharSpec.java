package app.provision;

import java.util.UUID;

/** One characteristic of the provisioning service and what a phone may do with it. */
public final class CharSpec {
    public final String name;
    public final UUID uuid;
    public final boolean readable;
    public final boolean writable;
    public final boolean notifiable;

    /**
     * Every field is final and set once here, so a spec never changes after it is built.
     */
    public CharSpec(String name, UUID uuid, boolean readable, boolean writable, boolean notifiable) {
        this.name = name;
        this.uuid = uuid;
        this.readable = readable;
        this.writable = writable;
        this.notifiable = notifiable;
    }
}
