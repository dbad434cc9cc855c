/*
 * Lets a plugged-in permission source replace node lookups in PermissionManager.
 */
package de.obvevia.reportsystem.utils;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public interface ReportPermissionHook {

    boolean hasPermission(ProxiedPlayer player, ReportPermission permission);

}
