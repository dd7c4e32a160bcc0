/*
 * Stores one session's values in fields whose getters expose them under other names. For example,
 * getStartTime returns title, getEndTime returns author, getPlace returns summary and getTitle
 * returns format. Code that reads or builds sessions must follow this mapping, not the field
 * names. Apart from archived and the chair and track lists, all values are fixed at construction.
 */
package app.agenda;

import java.util.ArrayList;

import app.session.Person;

/**
 * Informacja o sesjach na konferencji
 */
public class SessionInfo {

    private boolean archived;

    /**
     * Przechowalnia identyfikatora wersji
     */
    private int version;

    /**
     * Przechowalnia nazwy/tytulu sesji
     */
    private String title;

    /**
     * Przechowalnia nazwiska autora
     */
    private String author;

    /**
     * Przechowalnia opcjonalnej nazwy sub-tytulu
     */
    private String subtitle;

    /**
     * Przechowalnia etykiety
     */
    private String footer;

    /**
     * Przechowalnia daty wydarzenia
     */
    private String date;

    /**
     * Przechowalnia krotkiego opisu
     */
    private String summary;

    /**
     * Przechowalnia nazwy formatu prezentacji
     */
    private String format;

    /**
     * Przechowalnia lokalizacji
     */
    private String location;

    /**
     * Przedmioty zalaczne do konferencji
     */
    private ArrayList<Person> attachments;

    /**
     * Przechowalnia sciezek
     */
    private ArrayList<Track> pages;

    /**
     * Konstruktor skrocony
     */
    public SessionInfo(int version, String title, String author, ArrayList<Person> attachments, String summary, ArrayList<Track> pages, String format) {
        // The short form leaves location, subtitle, date and footer null, so getStartTimeUtc,
        // getEndTimeUtc, getTimeZone and getTimeZoneOffset return null.
        this.version = version;
        this.title = title;
        this.author = author;
        this.attachments = attachments;
        this.summary = summary;
        this.pages = pages;
        this.format = format;
    }

    /**
     * Konstruktor glowny
     */
    public SessionInfo(int version, String title, String author, ArrayList<Person> attachments, String summary, ArrayList<Track> pages, String format, String location, String subtitle, String date, String footer) {
        // The argument order here decides what each getter returns: location feeds
        // getStartTimeUtc, subtitle feeds getEndTimeUtc, date feeds getTimeZone and footer feeds
        // getTimeZoneOffset.
        this.version = version;
        this.title = title;
        this.author = author;
        this.attachments = attachments;
        this.summary = summary;
        this.pages = pages;
        this.format = format;
        this.location = location;
        this.subtitle = subtitle;
        this.date = date;
        this.footer = footer;
    }


    public String getEndTime() {
        return author;
    }

    public String getEndTimeUtc() {
        return subtitle;
    }

    public String getTimeZoneOffset() {
        return footer;
    }

    /**
     * The id is the version number passed first to either constructor.
     */
    public int getId() {
        return version;
    }

    public String getPlace() {
        return summary;
    }

    public String getTitle() {
        return format;
    }

    public ArrayList<Person> getChairs() {
        return attachments;
    }

    public String getStartTime() {
        return title;
    }

    public String getStartTimeUtc() {
        return location;
    }

    public String getTimeZone() {
        return date;
    }

    public ArrayList<Track> getTracks() {
        return pages;
    }

    /**
     * Defaults to false, since neither constructor sets it.
     */
    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }


    /**
     * Replaces the list returned by getChairs; the new list is kept by reference.
     */
    public void setAttachments(ArrayList<Person> attachments) {
        this.attachments = attachments;
    }
    /**
     * Replaces the list returned by getTracks, also kept by reference.
     */
    public void setPages(ArrayList<Track> pages) {
        this.pages = pages;
    }
}
