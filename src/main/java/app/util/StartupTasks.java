/*
 * Takes the plugin instance on construction and does no work with it.
 */
package app.util;

import org.draridex.yupay.Yupay;

public final class StartupTasks {
    public StartupTasks(Yupay plugin) {
    }
}
