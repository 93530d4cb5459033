/*
 * Builds a native ad view from the "layers" array of a JSON config: color and image entries become
 * full-size child views stacked in array order, and link entries become tap targets kept outside
 * the view tree. The constructor parses the layers and then installs a touch listener. On each
 * finger lift the tap point goes to the first link layer it hits, and that layer's URL is passed
 * to the Listener. dispose releases the content layers.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class NativeView extends FrameLayout {
    public final Listener mListener;
    /**
     * Kept in config order, so where two link areas overlap the earlier one wins.
     */
    public final List<NativeLinkLayer> mLinks;
    /**
     * Holds only layers added as child views; dispose and onLayout walk it.
     */
    public final List<NativeContentLayer> mContentLayers;

    public interface Listener {
        void onLinkClicked(String url);
    }

    public NativeView(Context context, Ad ad, JSONObject nativeConfig, Listener listener, Executor backgroundExecutor) {
        super(context);

        mLinks = new ArrayList<>();
        mContentLayers = new ArrayList<>();
        mListener = listener;

        setupLayers(ad, nativeConfig, backgroundExecutor);
        setupTapListener();
    }

    /**
     * Only content layers are released; the child views stay attached.
     */
    public void dispose() {
        for (NativeContentLayer contentLayer : mContentLayers) {
            contentLayer.dispose();
        }
    }

    /**
     * Maps 0–1 channel values and the separate "opacity" to one ARGB int; a missing key or
     * non-number is logged and no layer is added.
     */
    private void addColorLayer(JSONObject layerData) {
        try {
            JSONObject jsonColor = layerData.getJSONObject("color");

            double jsonRed = jsonColor.getDouble("red");
            if (jsonRed < 0.0 || jsonRed > 1.0) {
                Log.error("Invalid red value: " + jsonRed);
            }

            double jsonGreen = jsonColor.getDouble("green");
            if (jsonGreen < 0.0 || jsonGreen > 1.0) {
                Log.error("Invalid green value: " + jsonGreen);
            }

            double jsonBlue = jsonColor.getDouble("blue");
            if (jsonBlue < 0.0 || jsonBlue > 1.0) {
                Log.error("Invalid blue value: " + jsonBlue);
            }

            double jsonOpacity = layerData.getDouble("opacity");
            if (jsonOpacity < 0.0 || jsonOpacity > 1.0) {
                Log.error("Invalid opacity value: " + jsonOpacity);
            }

            int alpha = (int) (jsonOpacity * 255);
            int red = (int) (jsonRed * 255);
            int green = (int) (jsonGreen * 255);
            int blue = (int) (jsonBlue * 255);
            // Casts truncate, so opacity 1, red 1, green 0.5 and blue 0 give alpha 255, red 255,
            // green 127 and blue 0, packed as 0xFFFF7F00. An alpha of 128 or more makes the int
            // negative, which is the usual form of an Android color.
            int color = blue + (green << 8) + (red << 16) + (alpha << 24);

            NativeColorLayer colorLayer = new NativeColorLayer(getContext(), color);
            addContentLayer(colorLayer);
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * An unknown or missing scale type falls back to aspect-fill, and an unknown orientation falls
     * back to none; only a missing "image" drops the layer.
     */
    private void addImageLayer(JSONObject layerData, Ad ad, Executor backgroundExecutor) {
        try {
            // 0 = aspect-fit, 1 = aspect-fill
            int scaleType = 1;
            if (layerData.has("scaleType")) {
                final String jsonScaletype = layerData.getString("scaleType");
                if ("aspect-fit".equals(jsonScaletype)) {
                    scaleType = 0;
                } else if ("aspect-fill".equals(jsonScaletype)) {
                    scaleType = 1;
                } else {
                    Log.warn("Native image ad layer scale-type not supported - " + jsonScaletype + ", using aspect-fill");
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }

            String jsonImage = layerData.getString("image");
            String imagePath = new File(ad.getDir(), jsonImage).getAbsolutePath();

            // 0 = none, 1 = portrait, 2 = landscape
            int requiredOrientation = 0;
            if (layerData.has("requiredOrientation")) {
                String jsonRequiredOrientation = layerData.getString("requiredOrientation");
                if ("landscape".equals(jsonRequiredOrientation)) {
                    requiredOrientation = 2;
                } else if ("portrait".equals(jsonRequiredOrientation)) {
                    requiredOrientation = 1;
                } else {
                    Log.warn("Unsupported required orientation type - " + jsonRequiredOrientation + ", using none as default");
                }
            }

            NativeImageLayer imageLayer = new NativeImageLayer(getContext(), imagePath, scaleType, requiredOrientation, backgroundExecutor);
            addContentLayer(imageLayer);
        } catch (JSONException e) {
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    /**
     * Link layers are not views and are only stored for hit testing; a missing "url" skips the
     * layer.
     */
    private void addLinkLayer(JSONObject layerData) {
        try {
            String url = layerData.getString("url");
            NativeLinkLayer linkLayer = new NativeLinkLayer(url);
            mLinks.add(linkLayer);
        } catch (JSONException e) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    /**
     * Opens at most one URL per tap; a tap that hits no link does nothing.
     */
    private void processTap(Point point) {
        for (NativeLinkLayer linkLayer : mLinks) {
            if (linkLayer.pointIntersects(point)) {
                openURL(linkLayer.getURL());
                break;
            }
        }
    }

    private void openURL(String url) {
        mListener.onLinkClicked(url);
    }

    /**
     * A missing "layers" array, a non-object entry or an entry without "type" ends the loop,
     * keeping the layers already added; unknown types are only logged.
     */
    private void setupLayers(Ad ad, JSONObject config, Executor backgroundExecutor) {
        try {
            JSONArray layers = config.getJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                JSONObject jsonLayer = layers.getJSONObject(i);
                String type = jsonLayer.getString("type");
                if ("color".equals(type)) {
                    addColorLayer(jsonLayer);
                } else if ("image".equals(type)) {
                    addImageLayer(jsonLayer, ad, backgroundExecutor);
                } else if ("link".equals(type)) {
                    addLinkLayer(jsonLayer);
                } else {
                    Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config");
        }

        // Runs even after a parse error, so onLayout still sizes whatever was added.
        requestLayout();
    }

    /**
     * Only ACTION_UP acts. Returning true for every event, including ACTION_DOWN, claims the
     * gesture, because a view that declines ACTION_DOWN is not sent the later ACTION_UP.
     */
    private void setupTapListener() {
        View.OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    processTap(new Point(x, y));
                    v.performClick();
                }
                return true;
            }
        };
        setOnTouchListener(touchListener);
    }

    /**
     * Appended views stack above earlier ones. A layer that is not a View is neither added nor
     * tracked, so dispose never reaches it.
     */
    private void addContentLayer(NativeContentLayer contentLayer) {
        if (contentLayer instanceof View) {
            LayoutParams params;
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View layerView = (View) contentLayer;
            layerView.setLayoutParams(params);
            addView(layerView);
            mContentLayers.add(contentLayer);
        } else {
            Log.warn("Only view content layers are supported.");
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // After super lays out the children, image layers are laid out again in this view's own
        // coordinates; for example l = 10, r = 330, t = 0, b = 480 gives (0, 0, 320, 480).
        super.onLayout(changed, l, t, r, b);

        for (NativeContentLayer nativeLayer : mContentLayers) {
            // Image layers are laid out to fill this view.
            if (nativeLayer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) nativeLayer;
                imageLayer.layout(0, 0, r - l, b - t);
            }
        }
    }
}
