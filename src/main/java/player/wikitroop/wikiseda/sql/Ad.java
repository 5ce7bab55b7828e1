/*
 * Advert row holding a banner and a url; save() writes it to the ad table.
 */
package player.wikitroop.wikiseda.sql;

/**
 * Entity mapped to table "AD".
 */
public class Ad extends DbObject {

    private Long id;
    private String banner;
    private String url;

    public Ad(Long id, String banner, String url) {
        this.id = id;
        this.banner = banner;
        this.url = url;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void save() {
        // insertOrReplace overwrites any existing row with the same id instead of failing on the
        // duplicate key.
        DBHelper.getInstance().getAdTable().insertOrReplace(this);
    }
}
