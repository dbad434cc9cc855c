/*
 * Answers report permission checks for proxy players: while a hook is set, it alone decides;
 * otherwise the player's own node string from the enum is checked.
 */
package de.obvevia.reportsystem.manager;

import de.obvevia.reportsystem.utils.ReportPermission;
import de.obvevia.reportsystem.utils.ReportPermissionHook;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PermissionManager {
    private ReportPermissionHook hook = null;

    public boolean hasPermission(ProxiedPlayer player, ReportPermission permission) {
        return hook == null ? player.hasPermission(permission.getPermission()) : hook.hasPermission(player, permission);
    }

    public void setPermissionHook(ReportPermissionHook hook) {
        this.hook = hook;
    }

    /**
     * Afterwards, checks fall back to the player's own nodes.
     */
    public void removeHook() {
        hook = null;
    }
}
