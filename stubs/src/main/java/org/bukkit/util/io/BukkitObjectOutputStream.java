// Stand-in for the Bukkit API class org.bukkit.util.io.BukkitObjectOutputStream: Java
// serialization of the stand-in's serializable items.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
