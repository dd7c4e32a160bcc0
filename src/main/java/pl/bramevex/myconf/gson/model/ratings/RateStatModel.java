/*
 * Holds rating statistics for one item of a given type within a congress: an average and a count
 * stored in nov.
 */
package pl.bramevex.myconf.gson.model.ratings;

public class RateStatModel {
    private double avg;
    private int congressId;
    private int id;
    private int nov;
    private String type;

    /**
     * Leaves avg at 0.0 and nov at 0 until the setters fill them; the five-argument constructor
     * below sets every field at once.
     */
    public RateStatModel(int id, int congressId, String type) {
        this.id = id;
        this.congressId = congressId;
        this.type = type;
    }

    public double getAvg() {
        return this.avg;
    }

    public int getCongressId() {
        return this.congressId;
    }

    public int getId() {
        return this.id;
    }

    public int getNov() {
        return this.nov;
    }

    public String getType() {
        return this.type;
    }

    public void setAvg(double avg) {
        this.avg = avg;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNov(int nov) {
        this.nov = nov;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RateStatModel(int id, int congressId, String type, double avg, int nov) {
        this.id = id;
        this.congressId = congressId;
        this.type = type;
        this.avg = avg;
        this.nov = nov;
    }
}
