// Stand-in host: the command map; all command dispatch looks labels up in its knownCommands.
package host;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

public class HostCommandMap implements CommandMap {
    /** Lower-cased label, alias or "prefix:label" to command; plug-ins may change it at run time. */
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public Map<String, Command> getKnownCommands() { return knownCommands; }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
        return knownCommands.computeIfAbsent(label, key -> command) == command;
    }

    Command get(String label) { return knownCommands.get(label.toLowerCase(Locale.ROOT)); }
}
