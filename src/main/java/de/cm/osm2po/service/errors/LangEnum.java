/*
 * Languages of the error messages; the order of the constants selects the message index in
 * ErrorEnum.
 */
package de.cm.osm2po.service.errors;

public enum LangEnum {

    EN("en"),
    DE("de");

    public final String code;

    LangEnum(String code) {
        this.code = code;
    }

    /**
     * @param code a language code such as "de", or a whole Accept-Language value, of which only
     *             the first language counts
     * @return the matching language, or EN for null or an unknown code
     */
    public static LangEnum findByCode(String code) {
        if (code != null) {
            // Takes the first list entry, drops its weight and region: "de-DE,de;q=0.9,en" gives
            // "de", so DE. An empty string gives "" and EN.
            String first = code.split(",")[0].split(";")[0].split("-")[0].trim();
            for (LangEnum lang : values()) {
                if (lang.code.equalsIgnoreCase(first)) {
                    return lang;
                }
            }
        }
        return EN;
    }
}
