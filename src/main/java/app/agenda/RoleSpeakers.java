package app.agenda;

import java.util.ArrayList;

import reference.Reference;

public class RoleSpeakers {

    /**
     * Przechowalnia obrazu ustawienia roli mowcy
     */
    private int position;

    /**
     * Przechowalnia nazwy roli mowcy
     */
    private String name;

    /**
     * Zasobnik oznaczen referowanych osob/obiektow
     */
    private ArrayList<Reference> entries;


    /**
     * The entries list is kept by reference, so later changes by the caller are visible through
     * getEntries().
     */
    public RoleSpeakers(int position, String name, ArrayList<Reference> entries) {
        this.position = position;
        this.name = name;
        this.entries = entries;
    }

    public ArrayList<Reference> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }

}
