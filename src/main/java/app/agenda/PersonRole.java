package app.agenda;

class PersonRole {

    // Typ roli - oznacza przynaleznosc do kategorii np. Chair
    private int position;

    private String name;

    /**
     * Both values are stored as given, with no range check on position.
     */
    public PersonRole(int position, String name) {
        this.position = position;
        this.name = name;
    }

    public String getDescription() {
        return name;
    }

    public int getPersonRoleId() {
        return position;
    }
}
