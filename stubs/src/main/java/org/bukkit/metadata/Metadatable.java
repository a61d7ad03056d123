// Stand-in for the Bukkit API interface org.bukkit.metadata.Metadatable.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);

    void setMetadata(String key, MetadataValue value);
}
