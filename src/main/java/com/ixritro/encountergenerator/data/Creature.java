/*
 * A serializable record of one creature's stat-block values, all held as text, plus how many of it
 * appear in a group, an optional image address and an optional Monster. The short constructor sets
 * only the challenge rating and faction, so every other text field keeps its empty-string default
 * and the count stays 1. The full constructor, which MonstersDbUtilities calls once per database
 * row, sets every field except imageUrl. The getters and setters read and write the fields
 * directly, with no checks or conversion.
 */
package com.ixritro.encountergenerator.data;

import java.io.Serializable;

public class Creature implements Serializable {
    /**
     * Text fields start as empty strings, so a Creature from the short constructor returns ""
     * rather than null until a setter or the full constructor stores something else, including a
     * null from a cursor column.
     */
    private String name = "";
    private String size = "";
    private String type = "";
    private String tags = "";
    private String section = "";
    private String alignment = "";
    private String environment = "";
    private String ac = "";
    private String hp = "";
    private String init = "";
    private String islair = "";
    private String islegendary = "";
    private String isunique = "";
    private String sources = "";
    /**
     * Defaults to "1", the same faction cursorToCreatureList passes for every row it reads.
     */
    private String faction = "1";
    private String imageUrl = "";
    /**
     * Group size, 1 by default; the setter has no range check, so zero or negative counts are
     * stored as given.
     */
    private int numberOfCreatures = 1;
    /**
     * Stays null until setMonster is called; the cursor conversion also passes null here.
     */
    private Monster monster = null;

    /**
     * Kept as text because ratings include fractions such as "1/8" and "1/2", which the loader
     * matches as exact strings.
     */
    private String challengeRating;

    /**
     * Leaves name, stats, sources and imageUrl at their defaults, count at 1 and monster at null.
     */
    public Creature(String challengeRating, String faction) {
        this.challengeRating = challengeRating;
        this.faction = faction;
    }
    /**
     * Parameter order follows the column order read in cursorToCreatureList; imageUrl is not a
     * parameter and stays "".
     */
    public Creature(String name, String challengeRating, String size, String type, String tags, String section, String alignment, String environment, String ac, String hp, String init, String islair, String islegendary, String isunique, String sources, String faction, int numberOfCreatures, Monster monster) {
        this.name = name;
        this.challengeRating = challengeRating;
        this.size = size;
        this.type = type;
        this.tags = tags;
        this.section = section;
        this.alignment = alignment;
        this.environment = environment;
        this.ac = ac;
        this.hp = hp;
        this.init = init;
        this.islair = islair;
        this.islegendary = islegendary;
        this.isunique = isunique;
        this.sources = sources;
        this.faction = faction;
        this.numberOfCreatures = numberOfCreatures;
        this.monster = monster;
    }

    public Monster getMonster() {
        return monster;
    }

    public void setMonster(Monster monster) {
        this.monster = monster;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChallengeRating() {
        return challengeRating;
    }

    public void setChallengeRating(String challengeRating) {
        this.challengeRating = challengeRating;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getAc() {
        return ac;
    }

    public void setAc(String ac) {
        this.ac = ac;
    }

    public String getHp() {
        return hp;
    }

    public void setHp(String hp) {
        this.hp = hp;
    }

    public String getInit() {
        return init;
    }

    public void setInit(String init) {
        this.init = init;
    }

    public String getIslair() {
        return islair;
    }

    public void setIslair(String islair) {
        this.islair = islair;
    }

    public String getIslegendary() {
        return islegendary;
    }

    public void setIslegendary(String islegendary) {
        this.islegendary = islegendary;
    }

    public String getIsunique() {
        return isunique;
    }

    public void setIsunique(String isunique) {
        this.isunique = isunique;
    }

    public String getSources() {
        return sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public String getFaction() {
        return faction;
    }

    public void setFaction(String faction) {
        this.faction = faction;
    }

    public int getNumberOfCreatures() {
        return numberOfCreatures;
    }

    public void setNumberOfCreatures(int numberOfCreatures) {
        this.numberOfCreatures = numberOfCreatures;
    }
}
