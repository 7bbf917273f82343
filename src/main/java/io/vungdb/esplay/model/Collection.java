/*
 * Pairs a collection id with the number of its api; both are fixed when the object is built.
 */
package io.vungdb.esplay.model;

/**
 * A collection of one source api. AnimeDatabase stores it as JSON under the key id_api.
 */
public class Collection {
    private String id;
    private int api;

    public Collection(String id, int api) {
        this.id = id;
        this.api = api;
    }

    public String getId() {
        return id;
    }

    public int getApi() {
        return api;
    }
}
