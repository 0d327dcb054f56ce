/*
 * Keeps the metadata property paths for each content channel in one place. KeyID names every
 * logical field, and each channel enum (Event, Car, Driver, Shop, Sponsor, Article) maps the
 * fields it supports to a dot-separated path string, which toString returns. Each channel
 * constant's name also appears in KeyID, so a field can be matched across enums by name. Channels
 * that lack a field have no constant for it.
 */
package com.melrelix.motorsports.content.subaru;

/*
 * SubaruKeys.java
 * The intent here is to keep all needed metadata key paths and node paths in a centralized spot.
 *
 */
public class SubaruKeys {

	/**
	 * Lists the 28 field names used across all channels; no single channel enum defines all of
	 * them.
	 */
	public static enum KeyID {
		ITEM_ROOT,
		UUID,
		TITLE,
		IMAGE_URL,
		YOUTUBE_URL,
		VIDEO_360_URL,
		CREATION_DATE,
		MODIFICATION_DATE,
		POST_DATE,
		EVENT_START_DATE,
		EVENT_END_DATE,
		EVENT_LOCATION_CITY,
		EVENT_LOCATION_STATE,
		EVENT_LOCATION_COUNTRY,
		SUMMARY,
		DESCRIPTION,
		SPECS,
		GALLERY_XML_PATH,
		URIS,
		TAGS,
		RELATED_TAGS,
		IMAGE_COUNT,
		IMAGE_COUNT_DEPRECATED,
		VIDEO_COUNT,
		VIDEO_COUNT_DEPRECATED,
		RACER_NUMBER,
		CAR_INFO,
		TITLE2
	};

	/**
	 * Declaration order differs from KeyID, so ordinals do not line up across enums:
	 * Event.POST_DATE has ordinal 6 while KeyID.POST_DATE has ordinal 8. Match fields by name, not
	 * by ordinal.
	 */
	public static enum Event {

		/**
		 * The empty path stands for the item itself rather than a property below it; Sponsor is
		 * the only channel with a non-empty root.
		 */
		ITEM_ROOT("")
		,UUID("jcr:content.jcr:uuid")
		,TITLE("jcr:content.jcr:title")
		,IMAGE_URL("jcr:content.cl:image")
		,YOUTUBE_URL("jcr:content.cl:youtubeURL")
		,VIDEO_360_URL("jcr:content.cl:threeSixtyURL")
		,POST_DATE("jcr:content.cl:postDate")
		,CREATION_DATE("jcr:created")
		,MODIFICATION_DATE("jcr:content.cq:lastModified")
		,EVENT_START_DATE("jcr:content.date-range-component.cl:startDate")
		,EVENT_END_DATE("jcr:content.date-range-component.cl:endDate")
		,EVENT_LOCATION_CITY("jcr:content.location-component.cl:locationCity")
		,EVENT_LOCATION_STATE("jcr:content.location-component.cl:locationState")
		,EVENT_LOCATION_COUNTRY("jcr:content.location-component.cl:locationCountry")
		,SUMMARY("jcr:content.summary-component.cl:summary")
		,DESCRIPTION("jcr:content.cl:body")
		,URIS("jcr:content.cl:eventUrl")
		,TAGS("jcr:content.cq:tags")
		,RELATED_TAGS("jcr:content.gallery-component.cl:relatedTags")
		,GALLERY_XML_PATH("jcr:content.gallery-component.cl:gallery")
		,IMAGE_COUNT("jcr:content.gallery-component.cl:imageCount")
		,VIDEO_COUNT("jcr:content.gallery-component.cl:videoCount")
		,IMAGE_COUNT_DEPRECATED("jcr:content.cl:imageCount")
		,VIDEO_COUNT_DEPRECATED("jcr:content.cl:videoCount")
		,TITLE2("jcr:content.jcr:title")
		
		;

		/**
		 * Holds the path given to the constructor and never changes after construction.
		 */
		private final String text;

		private Event(final String text) {

			this.text = text;
		}

		/**
		 * Returns the raw path, so string concatenation or String.valueOf on a constant yields the
		 * path, not the constant name.
		 */
		@Override
		public String toString() {

			return text;
		}
	};

    /**
     * TITLE and SUMMARY share one path here, so both read the same value, while TITLE2 points at a
     * separate title component. Only this channel defines SPECS.
     */
    public static enum Car {

		ITEM_ROOT("")
		,UUID("jcr:content.jcr:uuid")
		,TITLE("jcr:content.name.jcr:title")
		,IMAGE_URL("jcr:content.cl:image")
		,YOUTUBE_URL("jcr:content.cl:youtubeURL")
		,VIDEO_360_URL("jcr:content.cl:threeSixtyURL")
		,SUMMARY("jcr:content.name.jcr:title")
		,DESCRIPTION("jcr:content.details.cl:text")
		,SPECS("jcr:content.specs.cl:text")
		,URIS("jcr:content.cl:medialink")
		,TAGS("jcr:content.cq:tags")
		,RELATED_TAGS("jcr:content.gallery-component.cl:relatedTags")
		,GALLERY_XML_PATH("jcr:content.gallery-component.cl:gallery")
		,IMAGE_COUNT("jcr:content.gallery-component.cl:imageCount")
		,VIDEO_COUNT("jcr:content.gallery-component.cl:videoCount")
		,IMAGE_COUNT_DEPRECATED("jcr:content.cl:imageCount")
		,VIDEO_COUNT_DEPRECATED("jcr:content.cl:videoCount")
		,TITLE2("jcr:content.general-title-component.jcr:title")
		
		;

		private final String text;

		private Car(final String text) {

			this.text = text;
		}

		@Override
		public String toString() {

			return text;
		}
	};

    /**
     * Has no date, location or deprecated count keys; its counts come only from the gallery
     * component. RACER_NUMBER and CAR_INFO exist only in this enum.
     */
    public static enum Driver {
		ITEM_ROOT("")
		,UUID("jcr:content.jcr:uuid")
		,TITLE("jcr:content.jcr:title")
		,IMAGE_URL("jcr:content.cl:image")
		,YOUTUBE_URL("jcr:content.cl:youtubeURL")
		,VIDEO_360_URL("jcr:content.cl:threeSixtyURL")
		,SUMMARY("jcr:content.cl:summary")
		,DESCRIPTION("jcr:content.body.cl:body")
		,URIS("jcr:content.cl:medialink")
		,TAGS("jcr:content.cq:tags")
		,RELATED_TAGS("jcr:content.gallery-component.cl:relatedTags")
		,GALLERY_XML_PATH("jcr:content.gallery-component.cl:gallery")
		,IMAGE_COUNT("jcr:content.gallery-component.cl:imageCount")
		,VIDEO_COUNT("jcr:content.gallery-component.cl:videoCount")
		
		
		// Following keys are unique to the driver channel:
		,RACER_NUMBER("jcr:content.team.cl:racernumber")
		,CAR_INFO("jcr:content.team.cl:carinfo")

		,TITLE2("jcr:content.jcr:title")

		;


		private final String text;

		private Driver(final String text) {

			this.text = text;
		}

		@Override
		public String toString() {

			return text;
		}
	};

    /**
     * Has no video URL, date or deprecated count keys. TITLE2 is a single-segment path without the
     * jcr:content prefix used by the other keys here, so it points somewhere other than TITLE.
     */
    public static enum Shop {
		ITEM_ROOT("")
		,UUID("jcr:content.jcr:uuid")
		,TITLE("jcr:content.jcr:title")
		,IMAGE_URL("jcr:content.cl:image")

		// Following are shop path keys
		,TITLE2("cl:title")

		// Following are shop component keys
		,SUMMARY("jcr:content.cl:summary")
		,DESCRIPTION("jcr:content.body.cl:body")
		,URIS("jcr:content.cl:medialink")
		,TAGS("jcr:content.cq:tags")
		,RELATED_TAGS("jcr:content.gallery-component.cl:relatedTags")
		,GALLERY_XML_PATH("jcr:content.gallery-component.cl:gallery")
		,IMAGE_COUNT("jcr:content.gallery-component.cl:imageCount")
		,VIDEO_COUNT("jcr:content.gallery-component.cl:videoCount");

		private final String text;

		private Shop(final String text) {

			this.text = text;
		}

		@Override
		public String toString() {

			return text;
		}
	};

    /**
     * Every key except ITEM_ROOT is a single-segment path with no jcr:content prefix. TITLE and
     * TITLE2 share the same path, and there is no UUID key.
     */
    public static enum Sponsor {
		ITEM_ROOT("jcr:content.rightpar.default")

		// Following are sponsor component keys
		,TITLE("cl:title")
		,IMAGE_URL("cl:fileReference")
		,DESCRIPTION("cl:body")
		,URIS("cl:link")
		,TAGS("cq:tags")
		,TITLE2("cl:title")

		;

		private final String text;

		private Sponsor(final String text) {

			this.text = text;
		}

		@Override
		public String toString() {

			return text;
		}
	};

    /**
     * Mirrors Event's shared keys but has no event date or location keys. Its DESCRIPTION sits
     * under body-component instead of directly under jcr:content, and TITLE2 points at the general
     * title component.
     */
    public static enum Article {

		ITEM_ROOT("")
		,UUID("jcr:content.jcr:uuid")
		,TITLE("jcr:content.jcr:title")
		,IMAGE_URL("jcr:content.cl:image")
		,YOUTUBE_URL("jcr:content.cl:youtubeURL")
		,VIDEO_360_URL("jcr:content.cl:threeSixtyURL")
		,CREATION_DATE("jcr:created")
		,MODIFICATION_DATE("jcr:content.cq:lastModified")
		,POST_DATE("jcr:content.cl:postDate")
		,SUMMARY("jcr:content.cl:summary")
		,DESCRIPTION("jcr:content.body-component.cl:body")
		,URIS("jcr:content.cl:eventUrl")
		,TAGS("jcr:content.cq:tags")
		,RELATED_TAGS("jcr:content.gallery-component.cl:relatedTags")
		,GALLERY_XML_PATH("jcr:content.gallery-component.cl:gallery")
		,IMAGE_COUNT("jcr:content.gallery-component.cl:imageCount")
		,VIDEO_COUNT("jcr:content.gallery-component.cl:videoCount")
		,IMAGE_COUNT_DEPRECATED("jcr:content.cl:imageCount")
		,VIDEO_COUNT_DEPRECATED("jcr:content.cl:videoCount")
		,TITLE2("jcr:content.general-title-component.jcr:title")
		
		;

		private final String text;

		private Article(final String text) {

			this.text = text;
		}

		@Override
		public String toString() {

			return text;
		}
	};

}
