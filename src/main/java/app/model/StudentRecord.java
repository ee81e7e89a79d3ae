/*
 * Holds one student's record, identity numbers, name parts, school, province, field, score and
 * graduation date, parsed from JSON and moved between Android components as a Parcel.
 * fromJsonArray runs each array element through fromJson, and writeToParcel and the Parcel
 * constructor share one field order. Unlike the other JSON-parsed records here, every key is also
 * checked against JSON null before being read.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentRecord implements Parcelable {
    /**
     * These strings stay null when their key is missing or holds JSON null.
     */
    public String id, idNo, name, fatherName, grandFatherName, school, province, field, lastName;
    /**
     * Both numbers default to zero when their key is absent or JSON null, so a stored 0 or 0.0
     * cannot be told apart from a real zero value.
     */
    public int graduationDate;
    public double score;

    public static StudentRecord fromJson(JSONObject jsonObject) throws JSONException {
        StudentRecord student = new StudentRecord();
        // has() alone is true for a key holding JSON null; the extra isNull check skips such keys,
        // so the field keeps its default instead of being set from a null value.
        if (jsonObject.has("_id") && !jsonObject.isNull("_id")) student.setId(jsonObject.getString("_id"));
        if (jsonObject.has("id_no") && !jsonObject.isNull("id_no"))student.setIdNo(jsonObject.getString("id_no"));
        if (jsonObject.has("name") && !jsonObject.isNull("name"))student.setName(jsonObject.getString("name"));
        if (jsonObject.has("lastName") && !jsonObject.isNull("lastName"))student.setLastName(jsonObject.getString("lastName"));
        if (jsonObject.has("father_name") && !jsonObject.isNull("father_name"))student.setFatherName(jsonObject.getString("father_name"));
        if (jsonObject.has("grand_father_name") && !jsonObject.isNull("grand_father_name"))student.setGrandFatherName(jsonObject.getString("grand_father_name"));
        if (jsonObject.has("school") && !jsonObject.isNull("school"))student.setSchool(jsonObject.getString("school"));
        if (jsonObject.has("province") && !jsonObject.isNull("province"))student.setProvince(jsonObject.getString("province"));
        if (jsonObject.has("field") && !jsonObject.isNull("field"))student.setField(jsonObject.getString("field"));
        // getDouble accepts a number or a numeric string, so "71.5" and 71.5 both give 71.5; a
        // non-numeric value throws JSONException and aborts the whole parse.
        if (jsonObject.has("score") && !jsonObject.isNull("score")) student.setScore(jsonObject.getDouble("score"));
        // getInt truncates a fractional number, so 12.7 would be stored as 12.
        if (jsonObject.has("graduationDate") && !jsonObject.isNull("graduationDate")) student.setGraduationDate(jsonObject.getInt("graduationDate"));

        return student;
    }

    public static ArrayList<StudentRecord> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<StudentRecord> list = new ArrayList<>();

        // A null or empty array returns an empty list; the loop stops with a JSONException at the
        // first element that is not an object.
        if (jsonArray!=null && jsonArray.length()>0){
            for (int i=0; i<jsonArray.length(); i++){
                list.add(fromJson(jsonArray.getJSONObject(i)));
            }
        }

        return list;
    }

    public StudentRecord() {
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getGrandFatherName() {
        return grandFatherName;
    }

    public String getIdNo() {
        return idNo;
    }

    public String getName() {
        return name;
    }

    public String getProvince() {
        return province;
    }

    public String getSchool() {
        return school;
    }

    public double getScore() {
        return score;
    }

    public String getField() {
        return field;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setGraduationDate(int graduationDate) {
        this.graduationDate = graduationDate;
    }

    public void setGrandFatherName(String grandFatherName) {
        this.grandFatherName = grandFatherName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order: id, idNo, name, lastName, the two parent-name fields, school, province,
        // field, then score and graduationDate; the Parcel constructor reads in this exact
        // sequence, and a mismatch would shift every later value.
        parcel.writeString(this.id);
        parcel.writeString(this.idNo);
        parcel.writeString(this.name);
        parcel.writeString(this.lastName);
        parcel.writeString(this.fatherName);
        parcel.writeString(this.grandFatherName);
        parcel.writeString(this.school);
        parcel.writeString(this.province);
        parcel.writeString(this.field);
        parcel.writeDouble(this.score);
        parcel.writeInt(this.graduationDate);
    }

    /**
     * Rebuilds the record from a Parcel written by writeToParcel; CREATOR calls this for each
     * parceled instance.
     */
    public StudentRecord(Parcel in) {
        this.id = in.readString();
        this.idNo = in.readString();
        this.name = in.readString();
        this.lastName = in.readString();
        this.fatherName = in.readString();
        this.grandFatherName = in.readString();
        this.school = in.readString();
        this.province = in.readString();
        this.field = in.readString();
        this.score = in.readDouble();
        this.graduationDate = in.readInt();
    }

    public static final Creator<StudentRecord> CREATOR = new Creator<StudentRecord>() {
        @Override
        public StudentRecord createFromParcel(Parcel parcel) {
            return new StudentRecord(parcel);
        }

        @Override
        public StudentRecord[] newArray(int i) {
            return new StudentRecord[i];
        }
    };
}
