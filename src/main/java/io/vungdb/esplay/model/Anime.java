/*
 * Holds one anime's id, its last-change time, its current episode, and its lists of episodes and
 * suggested anime. The id is fixed when the object is built; the other fields are set afterwards
 * through setters.
 */
package io.vungdb.esplay.model;

import java.util.List;

/**
 * An anime as AnimeDatabase keeps it. Gson writes these fields, under these names, into the
 * anime_json column.
 */
public class Anime {
    private String id;
    private long lastChanged;
    private int currentEpisode;
    private List<Episode> episodes;
    /**
     * Suggestions are Anime objects themselves, so one suggestion can carry its own lists in turn.
     */
    private List<Anime> suggestions;

    public Anime(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }

    public void setSuggestions(List<Anime> suggestions) {
        this.suggestions = suggestions;
    }
}
