/*
 * Holds one guest review of a property, persisted through ORMLite into the reviews table. It links
 * the review to a property, author, booking and message, and stores the text, locale, an overall
 * rating, six category scores, five convenient-for flags and a staff flag. Instances come from a
 * plain-object map or a msgpack Value map keyed by snake_case names, from the database, or from a
 * bare server id. The setters here only assign fields and pass nothing to the inherited change
 * tracker.
 */
package com.talranex.mobile.hosts.android.representations;

import com.talranex.mobile.hosts.android.util.AppUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

import org.msgpack.type.Value;

@DatabaseTable(tableName = "reviews")
public class Review extends SyncableEntity {

	/**
	 * Column name of messageId, exposed so queries can find the review attached to a given
	 * message.
	 */
	public static final String MESSAGE_ID = "messageId";
	
	private static final long serialVersionUID = 1L;
	
	@DatabaseField
	private long propertyId;
	
	@DatabaseField
	private long authorId;
	
	@DatabaseField
	private long bookingId;
	
	/**
	 * Indexed because reviews are looked up by message id through the MESSAGE_ID column.
	 */
	@DatabaseField(columnName = MESSAGE_ID, index = true)
	private long messageId;
	
	@DatabaseField
	private String body;
	
	@DatabaseField
	private String locale;
	
	@DatabaseField
	private int rating;
	
	@DatabaseField
	private int propertyDescriptionAccuracy;
	
	@DatabaseField
	private int hostCommunication;
	
	@DatabaseField
	private int propertyCleanliness;
	
	@DatabaseField
	private int propertyLocation;
	
	@DatabaseField
	private int valueForMoney;
	
	@DatabaseField
	private int checkinProcess;
	
	@DatabaseField
	private int overallRecommendationRating;
	
	@DatabaseField
	private boolean convenientForBusiness;
	
	@DatabaseField
	private boolean convenientForCouples;
	
	@DatabaseField
	private boolean convenientForFamilies;
	
	@DatabaseField
	private boolean convenientForFriends;
	
	@DatabaseField
	private boolean convenientForSolo;
	
	/**
	 * ORMLite stores the Translation object as Java-serialized bytes in one column, so Translation
	 * must stay Serializable and compatible with previously stored rows.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Translation translation;
	
	@DatabaseField
	private boolean fromStaff;
	
	/**
	 * No-argument constructor that ORMLite uses before filling fields from a database row.
	 */
	public Review() {
	}
	
	/**
	 * Creates a review that carries only its server id; every other field keeps its Java default
	 * (0, false or null) until it is filled in elsewhere.
	 */
	public Review(long id) {
		super.setServerId(id);
	}

	/**
	 * Fills the review from a plain-object map after the superclass reads its own keys. Numbers
	 * and flags go through AppUtils converters, and translation is not read from the map, so it
	 * stays null.
	 */
	public Review(Map<String, Object> representation) {
		super(representation);
		propertyId = AppUtils.toLong(representation.get("property_id"));
		authorId = AppUtils.toLong(representation.get("author_id"));
		bookingId = AppUtils.toLong(representation.get("booking_id"));
		messageId = AppUtils.toLong(representation.get("message_id"));
		// Direct casts: a missing key yields null, while a non-String value throws
		// ClassCastException.
		body = (String) representation.get("body");
		locale = (String) representation.get("locale");
		rating = AppUtils.toInt(representation.get("rating"));
		propertyDescriptionAccuracy = AppUtils.toInt(representation.get("property_description_accuracy"));
		hostCommunication = AppUtils.toInt(representation.get("host_communication"));
		propertyCleanliness = AppUtils.toInt(representation.get("property_cleanliness"));
		propertyLocation = AppUtils.toInt(representation.get("property_location"));
		valueForMoney = AppUtils.toInt(representation.get("value_for_money"));
		checkinProcess = AppUtils.toInt(representation.get("checkin_process"));
		overallRecommendationRating = AppUtils.toInt(representation.get("overall_recommendation_rating"));
		convenientForBusiness = AppUtils.toBoolean(representation.get("convenient_for_business"));
		convenientForCouples = AppUtils.toBoolean(representation.get("convenient_for_couples"));
		convenientForFamilies = AppUtils.toBoolean(representation.get("convenient_for_families"));
		convenientForFriends = AppUtils.toBoolean(representation.get("convenient_for_friends"));
		convenientForSolo = AppUtils.toBoolean(representation.get("convenient_for_solo"));
		fromStaff = AppUtils.toBoolean(representation.get("from_staff"));
	}

	/**
	 * msgpack variant of the map constructor with the same keys. Text uses toText rather than a
	 * cast, and fromServer is only handed to the superclass.
	 */
	public Review(Map<String, Value> map, boolean fromServer) {
		super(map, fromServer);
		propertyId = AppUtils.toLong(map.get("property_id"));
		authorId = AppUtils.toLong(map.get("author_id"));
		bookingId = AppUtils.toLong(map.get("booking_id"));
		messageId = AppUtils.toLong(map.get("message_id"));
		body = AppUtils.toText(map.get("body"));
		locale = AppUtils.toText(map.get("locale"));
		rating = AppUtils.toInt(map.get("rating"));
		propertyDescriptionAccuracy = AppUtils.toInt(map.get("property_description_accuracy"));
		hostCommunication = AppUtils.toInt(map.get("host_communication"));
		propertyCleanliness = AppUtils.toInt(map.get("property_cleanliness"));
		propertyLocation = AppUtils.toInt(map.get("property_location"));
		valueForMoney = AppUtils.toInt(map.get("value_for_money"));
		checkinProcess = AppUtils.toInt(map.get("checkin_process"));
		overallRecommendationRating = AppUtils.toInt(map.get("overall_recommendation_rating"));
		convenientForBusiness = AppUtils.toBoolean(map.get("convenient_for_business"));
		convenientForCouples = AppUtils.toBoolean(map.get("convenient_for_couples"));
		convenientForFamilies = AppUtils.toBoolean(map.get("convenient_for_families"));
		convenientForFriends = AppUtils.toBoolean(map.get("convenient_for_friends"));
		convenientForSolo = AppUtils.toBoolean(map.get("convenient_for_solo"));
		fromStaff = AppUtils.toBoolean(map.get("from_staff"));
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	public long getAuthorId() {
		return authorId;
	}

	public void setAuthorId(long authorId) {
		this.authorId = authorId;
	}

	public long getBookingId() {
		return bookingId;
	}

	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getPropertyDescriptionAccuracy() {
		return propertyDescriptionAccuracy;
	}

	public void setPropertyDescriptionAccuracy(int propertyDescriptionAccuracy) {
		this.propertyDescriptionAccuracy = propertyDescriptionAccuracy;
	}

	public int getHostCommunication() {
		return hostCommunication;
	}

	public void setHostCommunication(int hostCommunication) {
		this.hostCommunication = hostCommunication;
	}

	public int getPropertyCleanliness() {
		return propertyCleanliness;
	}

	public void setPropertyCleanliness(int propertyCleanliness) {
		this.propertyCleanliness = propertyCleanliness;
	}

	public int getPropertyLocation() {
		return propertyLocation;
	}

	public void setPropertyLocation(int propertyLocation) {
		this.propertyLocation = propertyLocation;
	}

	public int getValueForMoney() {
		return valueForMoney;
	}

	public void setValueForMoney(int valueForMoney) {
		this.valueForMoney = valueForMoney;
	}

	public int getCheckinProcess() {
		return checkinProcess;
	}

	public void setCheckinProcess(int checkinProcess) {
		this.checkinProcess = checkinProcess;
	}

	public int getOverallRecommendationRating() {
		return overallRecommendationRating;
	}

	public void setOverallRecommendationRating(int overallRecommendationRating) {
		this.overallRecommendationRating = overallRecommendationRating;
	}

	public boolean isConvenientForBusiness() {
		return convenientForBusiness;
	}

	public void setConvenientForBusiness(boolean convenientForBusiness) {
		this.convenientForBusiness = convenientForBusiness;
	}

	public boolean isConvenientForCouples() {
		return convenientForCouples;
	}

	public void setConvenientForCouples(boolean convenientForCouples) {
		this.convenientForCouples = convenientForCouples;
	}

	public boolean isConvenientForFamilies() {
		return convenientForFamilies;
	}

	public void setConvenientForFamilies(boolean convenientForFamilies) {
		this.convenientForFamilies = convenientForFamilies;
	}

	public boolean isConvenientForFriends() {
		return convenientForFriends;
	}

	public void setConvenientForFriends(boolean convenientForFriends) {
		this.convenientForFriends = convenientForFriends;
	}

	public boolean isConvenientForSolo() {
		return convenientForSolo;
	}

	public void setConvenientForSolo(boolean convenientForSolo) {
		this.convenientForSolo = convenientForSolo;
	}
	
	/**
	 * Returns null unless setTranslation was called or ORMLite loaded a stored value, because
	 * neither map constructor sets this field.
	 */
	public Translation getTranslation() {
		return translation;
	}

	public void setTranslation(Translation translation) {
		this.translation = translation;
	}

	/**
	 * No setter exists, so fromStaff is set only by the map constructors or by ORMLite filling the
	 * field from its column.
	 */
	public boolean isFromStaff() {
		return fromStaff;
	}
	
}
