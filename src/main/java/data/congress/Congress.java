/*
 * Holds one congress's listing data: its dates, numeric ids, names, place, optional version, a
 * string parameter map, icon, banner, priv value and the JSON entry it was built from. Parsers
 * create it through the public constructors and then fill the optional parts through setters,
 * while copy rebuilds it through the private all-field constructor. The JSON object is transient,
 * so the custom writeObject and readObject pair carries it through Java serialization as text.
 */
package data.congress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Congress implements Serializable {
   private String banner;
   private Date endDate;
   private int id;
   private transient JSONObject json;
   private int localId;
   private String longName;
   private String name;
   private HashMap<String, String> parameters;
   private String path;
   private String place;
   private String priv;
   private Date startDate;
   private String version;
   private String icon;

    /**
     * Builds a new instance from the getters and the priv field. Only the parameter map is
     * duplicated into a new HashMap, so later puts on either object stay separate; the JSON
     * object, Date objects and strings are the same references as in the source. A null map stays
     * null.
     */
    public static Congress copy(Congress congress) {
        return new Congress(congress.getJson(), congress.getStartDate(), congress.getEndDate(),
                congress.getPath(), congress.getId(), congress.getLocalId(),
                congress.getName(), congress.getLongName(), congress.getPlace(),
                congress.getVersion(), congress.getParameters() != null ? new HashMap<>(congress.getParameters()) : null,
                congress.getIcon(), congress.getBanner(), congress.priv);
    }

    /**
     * Leaves version, parameters, icon, banner, priv and json null. id and localId are unboxed, so
     * passing null for either throws NullPointerException.
     */
    public Congress(Date startDate, Date endDate, String path, Integer id, Integer localId, String name, String longName, String place) {
      this.startDate = startDate;
      this.endDate = endDate;
      this.path = path;
      this.id = id.intValue();
      this.localId = localId.intValue();
      this.name = name;
      this.longName = longName;
      this.place = place;
   }

   public Congress(Date startDate, Date endDate, String path, Integer id, Integer localId, String name, String longName, String place, String version) {
      this.startDate = startDate;
      this.endDate = endDate;
      this.path = path;
      this.id = id.intValue();
      this.localId = localId.intValue();
      this.name = name;
      this.longName = longName;
      this.place = place;
      this.version = version;
   }

   /**
    * Sets every field at once; within this class only copy calls it.
    */
   private Congress(JSONObject json, Date startDate, Date endDate, String path, Integer id, Integer localId, String name, String longName, String place, String version, HashMap<String, String> parameters, String icon, String banner, String priv) {
      this.json = json;
      this.startDate = startDate;
      this.endDate = endDate;
      this.path = path;
      this.id = id.intValue();
      this.localId = localId.intValue();
      this.name = name;
      this.longName = longName;
      this.place = place;
      this.version = version;
      this.parameters = parameters;
      this.icon = icon;
      this.banner = banner;
      this.priv = priv;
   }

   private String getPath() {
      return this.path;
   }

   public HashMap<String, String> getParameters() {
      return this.parameters;
   }

   /**
    * The congress's parameters under the names its callers use; the same live map as getParameters.
    */
   public HashMap<String, String> getParams() {
      return this.parameters;
   }

   public HashMap<String, String> getFeatures() {
      return this.parameters;
   }

   public HashMap<String, String> getSettings() {
      return this.parameters;
   }

   /**
    * The database code: the congress name names its database file, lock, image directory and
    * stored version.
    */
   public String getCode() {
      return this.name;
   }

   public String getDbName() {
      return this.name;
   }

   public String getDatabaseName() {
      return this.name;
   }

   public String getBanner() {
      return this.banner;
   }

   public Date getEndDate() {
      return this.endDate;
   }

   public String getIcon() {
      return this.icon;
   }

   public int getId() {
      return this.id;
   }

   public JSONObject getJson() {
      return this.json;
   }

   public int getLocalId() {
      return this.localId;
   }

   public String getLongName() {
      return this.longName;
   }

   public String getName() {
      return this.name;
   }

   public String getPlace() {
      return this.place;
   }

   public String getPriv() {
      return this.priv;
   }

   public Date getStartDate() {
      return this.startDate;
   }

   public String getVersion() {
      return this.version;
   }

   /**
    * Stores the given map reference as is, replacing rather than merging, so the caller's later
    * changes to that map show through every parameter accessor.
    */
   public void setParameters(HashMap<String, String> parameters) {
      this.parameters = parameters;
   }

   public void setBanner(String banner) {
      this.banner = banner;
   }

   public void setIcon(String icon) {
      this.icon = icon;
   }

   public void setJson(JSONObject json) {
      this.json = json;
   }

   public void setPriv(String priv) {
      this.priv = priv;
   }

   /**
    * Writes the default fields first and then the JSON as a string, or null when absent;
    * readObject has to read them back in this same order.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      out.writeObject(this.json != null ? this.json.toString() : null);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // The cast matches the string or null written by writeObject.
      String text = (String) in.readObject();
      try {
         this.json = text != null ? new JSONObject(text) : null;
      } catch (JSONException e) {
         // A malformed JSON string makes deserialization fail as an IOException carrying only the
         // parse message.
         throw new IOException(e.getMessage());
      }
   }
}
