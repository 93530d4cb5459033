/*
 * Describes an HTML overlay as a path relative to the issue directory plus an intrinsic size. The
 * size is a nested JSON object parsed by Size. getIndexHtmlPathUrl joins the issue's base path,
 * the overlay path and index.html into a file URI string for loading.
 */
package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlOverlay extends BaseModel {
    public static final String INDEX_FILENAME = "index.html";

    public String mFilePath;
    public Size mIntrinsicSize;

    public HtmlOverlay() {
    }

    public HtmlOverlay(JSONObject source) throws JSONParsingException, JSONException {
        super(source);

        mFilePath = source.getString("filePath");
        // The nested object is handed to Size's own JSON constructor, so its parse errors come
        // from there.
        mIntrinsicSize = new Size(source.getJSONObject("intrinsicSize"));
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("filePath");
        keys.add("intrinsicSize");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject ourJSON = super.jsonRepresentationInternal();
        if (mFilePath != null) {
            ourJSON.put("filePath", mFilePath);
        }
        // Unlike filePath, the size is not null-checked, so this line dereferences mIntrinsicSize
        // and needs it set.
        ourJSON.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
        return ourJSON;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * For example, an issue base path /data/issue1 and filePath overlays/a give the URI string for
     * /data/issue1/overlays/a/index.html, in file: form.
     */
    public String getIndexHtmlPathUrl(Page page) {
        File uriIssueBasePath = new File(page.getIssue().getIssueBasePath().getAbsolutePath(), getFilePath());
        return new File(uriIssueBasePath, INDEX_FILENAME).toURI().toString();
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    /**
     * Both dimensions must be positive, so a zero or negative width or height counts as having no
     * size.
     */
    public boolean hasIntrinsicSize() {
        return mIntrinsicSize != null && mIntrinsicSize.width > 0f && mIntrinsicSize.height > 0f;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }
}
