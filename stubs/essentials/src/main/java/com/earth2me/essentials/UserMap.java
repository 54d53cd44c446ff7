// Stand-in for EssentialsX (UserMap): only what the plug-in's importer calls.
package com.earth2me.essentials;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class UserMap {
    private final File folder;

    UserMap(File folder) { this.folder = folder; }

    /** The UUIDs of the userdata files (UUID.yml), in file-name order. */
    public Set<UUID> getAllUniqueUsers() {
        Set<UUID> users = new LinkedHashSet<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return users;
        Arrays.sort(files);
        for (File file : files) {
            try {
                users.add(UUID.fromString(file.getName().substring(0, file.getName().length() - 4)));
            } catch (IllegalArgumentException e) {
                // not a user file
            }
        }
        return users;
    }
}
