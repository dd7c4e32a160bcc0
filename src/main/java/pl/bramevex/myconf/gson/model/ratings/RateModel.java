/*
 * Has only a constructor and no getters: the fields exist for Gson to write as JSON keys named
 * like the fields.
 */
package pl.bramevex.myconf.gson.model.ratings;

/**
 * One vote sent to the rating server (serialized with Gson): the voting device, the congress, the
 * rated item (paper or session, see {@code type}), the kind of rating, the vote itself and an
 * optional secret.
 */
public class RateModel {
    private String deviceUuid;
    private int congressId;
    private int paperId;
    private String type;
    private String ratingType;
    private int vote;
    /**
     * May be null; Gson by default leaves null fields out of the output.
     */
    private String secret;

    public RateModel(String deviceUuid, int congressId, int paperId, String type, String ratingType, int vote, String secret) {
        this.deviceUuid = deviceUuid;
        this.congressId = congressId;
        this.paperId = paperId;
        this.type = type;
        this.ratingType = ratingType;
        this.vote = vote;
        this.secret = secret;
    }
}
