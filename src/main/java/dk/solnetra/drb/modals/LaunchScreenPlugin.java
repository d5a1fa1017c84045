package dk.solnetra.drb.modals;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Launch screen plugin registered by MainActivity. It offers the web side no methods.
 */
@CapacitorPlugin
public class LaunchScreenPlugin extends Plugin {
}
