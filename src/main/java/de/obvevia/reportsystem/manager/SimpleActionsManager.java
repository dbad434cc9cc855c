package de.obvevia.reportsystem.manager;

import de.obvevia.reportsystem.ReportSystem;
import de.obvevia.reportsystem.utils.ReportPermission;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class SimpleActionsManager {
    private final ReportSystem plugin;

    public SimpleActionsManager( final ReportSystem plugin ) {
        this.plugin = plugin;
    }

    public void sendNoPermissionMessage( ProxiedPlayer proxiedPlayer, ReportPermission missingPermission ) {
        proxiedPlayer.sendMessage( ReportSystem.PREFIX + ChatColor.RED + "You don't have the permission \"" + missingPermission.getPermission() + "\"!");
    }

    /**
     * Uppercases the first character and lowercases the rest, so "HACKING" becomes "Hacking".
     * Throws on an empty string, since substring(0, 1) needs at least one character.
     */
    public String firstOneUp( String input ) {
        return input.substring( 0, 1 ).toUpperCase() + input.substring( 1, input.length() ).toLowerCase();
    }

    /**
     * Broadcasts a variable number of text messages to all staff members who have the permission to view reports.
     * Each {@link String} parameter represents a line of the message.
     *
     * @param strings The {@link String}s to be broadcasted
     */
    public void broadcastToStaff( String... strings ) {
        // Each string becomes its own component, so each is sent as a separate chat line.
        List< BaseComponent > list = new ArrayList<>();

        for ( String string : strings ) {
            list.add( new TextComponent( string ) );
        }

        broadcastToStaff( list );
    }

    /**
     * Broadcasts a list of {@link BaseComponent}s to all staff members who have the permission to view reports.
     * Each element of the {@code message} list is output on a new line.
     *
     * @param message The list of {@link BaseComponent}s to be broadcasted
     */
    public void broadcastToStaff( List< BaseComponent > message ) {
        // Only online players with REPORT_VIEW receive the message, as decided by the permission
        // manager and any hook it holds.
        plugin.getProxy().getPlayers().stream()
                .filter( proxiedPlayer -> plugin.getPermissionManager().hasPermission( proxiedPlayer, ReportPermission.REPORT_VIEW ) )
                .forEachOrdered( proxiedPlayer -> message.forEach( proxiedPlayer::sendMessage ) );
    }
}
