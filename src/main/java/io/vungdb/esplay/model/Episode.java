/*
 * Wraps an episode id, which is fixed at construction and read through the only getter.
 */
package io.vungdb.esplay.model;

/**
 * One episode of an anime. AnimeDatabase keys the saved playback progress by its id.
 */
public class Episode {
    private String id;

    public Episode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
