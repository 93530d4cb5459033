/*
 * Picks a layout specification in three steps. loadConfigAsset reads the named asset's bytes,
 * processAsset parses them with Gson into a LayoutSpecification, and findSpecification prefers
 * that parsed spec over the one carried in the config. Each result carries the N3KConfig forward.
 * A missing asset, a null parse or a parse exception becomes a null spec with a warning, so
 * selection falls back to the config.
 */
package fi.selbenix.maggio.library.n3k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public final class ConfigSelectorKt {
    /**
     * Builds the tail of a warning message, saying whether the config's own layout spec will be
     * used instead.
     */
    public static final String appConfigFallback(ConfigSelector.N3KConfig n3KConfig) {
        return n3KConfig.getLayoutSpec() != null ? "falling back on config from app config" : "not found in app config either, not using News3000";
    }

    /**
     * The asset wins over the config: the spec parsed from the asset is used if present, else the
     * config's layout spec, else NoSpecFound.
     */
    public static final ConfigSelector.Selection findSpecification(AssetProcessingResult assetProcessingResult) {
        ConfigSelector.Selection.Spec spec;
        LayoutSpecification assetSpec = assetProcessingResult.getSpec();
        if (assetSpec != null) {
            spec = new ConfigSelector.Selection.Spec(assetSpec);
        } else {
            LayoutSpecification layoutSpec = assetProcessingResult.getConfig().getLayoutSpec();
            spec = layoutSpec != null ? new ConfigSelector.Selection.Spec(layoutSpec) : null;
        }
        return spec != null ? spec : ConfigSelector.Selection.NoSpecFound.INSTANCE;
    }

    public static final AssetLoadResult loadConfigAsset(ConfigSelector.N3KConfig n3KConfig, AssetAccess assetAccess) {
        String assetName = n3KConfig.getAssetName();
        // When no asset name is configured, the method returns null data without a warning, which
        // leaves the choice to the config's spec in findSpecification.
        if (assetName == null) {
            return new AssetLoadResult(n3KConfig, null);
        }
        byte[] data = assetAccess.data(assetName);
        if (data != null) {
            return new AssetLoadResult(n3KConfig, data);
        }
        // The named asset is absent, so the method warns and falls back the same way as with no
        // name.
        StringBuilder sb = new StringBuilder();
        sb.append("News3000 config asset '");
        sb.append(assetName);
        sb.append("' not found in asset pack, ");
        sb.append(appConfigFallback(n3KConfig));
        Log.warn(sb.toString());
        return new AssetLoadResult(n3KConfig, null);
    }

    public static final AssetProcessingResult processAsset(AssetLoadResult assetLoadResult) {
        ConfigSelector.N3KConfig config = assetLoadResult.getConfig();
        byte[] asset = assetLoadResult.getAsset();
        if (asset == null) {
            Log.debug("No asset found to process, returning null spec");
            return new AssetProcessingResult(config, null);
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(asset);
        // InputStreamReader here decodes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The type adapters must be registered before create(), because the built Gson cannot be
        // changed afterwards.
        GsonSetupKt.registerTypeAdapters(gsonBuilder);
        Gson gson = gsonBuilder.create();
        try {
            LayoutSpecification specification = gson.fromJson(inputStreamReader, LayoutSpecification.class);
            // Gson returns null for input such as an empty document or a literal null; this is
            // treated like a missing asset.
            if (specification == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Got null object from parsing News3000 config asset, ");
                sb.append(appConfigFallback(config));
                Log.warn(sb.toString());
                return new AssetProcessingResult(config, null);
            }
            Log.debug("Using N3K config found in asset");
            return new AssetProcessingResult(config, specification);
        } catch (Exception e) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Exception parsing News3000 asset, ");
            sb2.append(appConfigFallback(config));
            sb2.append(": ");
            sb2.append(e);
            Log.warn(sb2.toString());
            return new AssetProcessingResult(config, null);
        }
    }
}
