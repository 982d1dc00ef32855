// Stand-in for the host's channel controller: the saved channels, their deployed copies and the
// state of each deployed channel, kept in the application data dir. Saves, removals, deploys and
// undeploys call the channel plug-ins on the calling thread.
package com.solvelix.connect.server.controllers;

import com.solvelix.connect.model.Channel;
import com.solvelix.connect.model.ChannelExportData;
import com.solvelix.connect.model.ChannelMetadata;
import com.solvelix.connect.model.ChannelTag;
import com.solvelix.connect.model.ServerEventContext;
import com.solvelix.connect.plugins.ChannelPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChannelController {

    /** The states of a deployed channel. */
    public static final String STARTED = "STARTED", STOPPED = "STOPPED", PAUSED = "PAUSED";

    private static final Logger LOG = LogManager.getLogger(ChannelController.class);

    private final DiskStore store;
    private final LinkedHashMap<String, Channel> channels;
    private final LinkedHashMap<String, Channel> deployed;
    private final LinkedHashMap<String, String> states;
    private final LinkedHashMap<String, Calendar> deployedDates;

    ChannelController(DiskStore store) {
        this.store = store;
        channels = store.read("channels", new LinkedHashMap<>());
        deployed = store.read("deployedChannels", new LinkedHashMap<>());
        states = store.read("channelStates", new LinkedHashMap<>());
        deployedDates = store.read("deployedDates", new LinkedHashMap<>());
    }

    public static ChannelController getInstance() {
        return ControllerFactory.getFactory().createChannelController();
    }

    /** The saved channels with the given ids (all when null), in the order they were created. */
    public synchronized List<Channel> getChannels(Set<String> channelIds) {
        List<Channel> found = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if (channelIds == null || channelIds.contains(channel.getId())) {
                found.add(channel);
            }
        }
        return found;
    }

    /** The engine's own saved channel, or null. */
    public synchronized Channel getChannelById(String channelId) {
        return channels.get(channelId);
    }

    /** The engine's own deployed copy, or null when the channel is not deployed. */
    public synchronized Channel getDeployedChannelById(String channelId) {
        return deployed.get(channelId);
    }

    /**
     * Saves the channel: refused (false) when its revision is not the saved one, unless
     * overriding; a channel that does not exist (any more) is created at revision 1, otherwise the
     * revision rises by one (also on the given channel). Its export data, when it carries some,
     * becomes the channel's metadata and tags; the metadata records the time and the user. The
     * time the edit started is not checked.
     */
    public synchronized boolean updateChannel(Channel channel, ServerEventContext context, boolean override,
            Calendar dateStartEdit) {
        Objects.requireNonNull(channel.getId(), "A channel needs an id");
        Channel current = channels.get(channel.getId());
        if (current != null && !override && (channel.getRevision() == null
                || channel.getRevision().intValue() != current.getRevision().intValue())) {
            return false;
        }
        channel.setRevision(current == null ? 1 : current.getRevision() + 1);
        ChannelExportData exportData = channel.getExportData();
        Channel saved = DiskStore.copy(channel);
        saved.setExportData(null);
        channels.put(saved.getId(), saved);
        store.write("channels", channels);
        exportData(saved.getId(), exportData, context);
        for (ChannelPlugin plugin : plugins()) {
            try {
                plugin.save(saved, context);
            } catch (RuntimeException e) {
                LOG.warn(plugin.getPluginPointName() + " failed on a channel save: " + e, e);
            }
        }
        return true;
    }

    private void exportData(String channelId, ChannelExportData exportData, ServerEventContext context) {
        ConfigurationController configuration = ConfigurationController.getInstance();
        ChannelMetadata metadata = exportData == null || exportData.getMetadata() == null
                ? configuration.getChannelMetadata().get(channelId) : DiskStore.copy(exportData.getMetadata());
        if (metadata == null) {
            metadata = new ChannelMetadata();
        }
        metadata.setLastModified(Calendar.getInstance());
        metadata.setUserId(context == null ? null : context.getUserId());
        configuration.getChannelMetadata().put(channelId, metadata);
        if (exportData != null && exportData.getChannelTags() != null) {
            for (ChannelTag tag : exportData.getChannelTags()) {
                configuration.getChannelTags().removeIf(known -> known.getId().equals(tag.getId()));
                configuration.getChannelTags().add(DiskStore.copy(tag));
            }
        }
        configuration.saveChannelMetadataAndTags();
    }

    /** Removes the channel (undeploying it first); false when there is no such channel. */
    public synchronized boolean removeChannel(String channelId, ServerEventContext context) {
        if (!channels.containsKey(channelId)) {
            return false;
        }
        undeployChannel(channelId, context);
        Channel removed = channels.remove(channelId);
        store.write("channels", channels);
        ConfigurationController configuration = ConfigurationController.getInstance();
        configuration.getChannelMetadata().remove(channelId);
        configuration.saveChannelMetadataAndTags();
        for (ChannelPlugin plugin : plugins()) {
            try {
                plugin.remove(removed, context);
            } catch (RuntimeException e) {
                LOG.warn(plugin.getPluginPointName() + " failed on a channel removal: " + e, e);
            }
        }
        return true;
    }

    // MARK: - Deployment

    /** Deploys (or redeploys) the saved channel, started; false when there is no such channel. */
    public synchronized boolean deployChannel(String channelId, ServerEventContext context) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            return false;
        }
        Channel copy = DiskStore.copy(channel);
        deployed.put(channelId, copy);
        states.put(channelId, STARTED);
        deployedDates.put(channelId, Calendar.getInstance());
        saveDeployment();
        for (ChannelPlugin plugin : plugins()) {
            try {
                plugin.deploy(copy, context);
                plugin.deploy(context);
            } catch (RuntimeException e) {
                LOG.warn(plugin.getPluginPointName() + " failed on a deploy: " + e, e);
            }
        }
        return true;
    }

    /** Undeploys the channel; false when it is not deployed. */
    public synchronized boolean undeployChannel(String channelId, ServerEventContext context) {
        if (deployed.remove(channelId) == null) {
            return false;
        }
        states.remove(channelId);
        deployedDates.remove(channelId);
        saveDeployment();
        for (ChannelPlugin plugin : plugins()) {
            try {
                plugin.undeploy(channelId, context);
                plugin.undeploy(context);
            } catch (RuntimeException e) {
                LOG.warn(plugin.getPluginPointName() + " failed on an undeploy: " + e, e);
            }
        }
        return true;
    }

    /** Starts a deployed channel (also a paused one); false when it is not deployed. */
    public synchronized boolean startChannel(String channelId) {
        return move(channelId, null, STARTED);
    }

    /** Stops a deployed channel; false when it is not deployed. */
    public synchronized boolean stopChannel(String channelId) {
        return move(channelId, null, STOPPED);
    }

    /** Pauses a started channel; false when it is not deployed and started. */
    public synchronized boolean pauseChannel(String channelId) {
        return move(channelId, STARTED, PAUSED);
    }

    /** Resumes a paused channel; false when it is not deployed and paused. */
    public synchronized boolean resumeChannel(String channelId) {
        return move(channelId, PAUSED, STARTED);
    }

    private boolean move(String channelId, String from, String to) {
        String state = states.get(channelId);
        if (state == null || (from != null && !from.equals(state))) {
            return false;
        }
        states.put(channelId, to);
        saveDeployment();
        return true;
    }

    /** The state (STARTED, STOPPED or PAUSED) of each deployed channel by channel id. */
    public synchronized Map<String, String> getChannelStates() {
        return new LinkedHashMap<>(states);
    }

    /** When the channel was last deployed, or null when it is not deployed. */
    public synchronized Calendar getDeployedDate(String channelId) {
        return deployedDates.get(channelId);
    }

    private void saveDeployment() {
        store.write("deployedChannels", deployed);
        store.write("channelStates", states);
        store.write("deployedDates", deployedDates);
    }

    private static List<ChannelPlugin> plugins() {
        return ExtensionController.getInstance().getChannelPlugins();
    }
}
