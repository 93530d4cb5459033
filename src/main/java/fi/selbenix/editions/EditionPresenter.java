/*
 * Declares the edition operations a caller requests by UUID: a download that reports progress and
 * returns a Cancelable handle, and two ways of opening that report OpenError through Kotlin
 * callbacks.
 */
package fi.selbenix.editions;

import android.content.Context;
import android.content.Intent;

import fi.selbenix.common.interfaces.Cancelable;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface EditionPresenter {
    Cancelable downloadEdition(UUID uuid, DownloadProgressListener listener);

    void openEdition(UUID uuid, Context context, Function1<? super OpenError, Unit> callback);

    void getOpenEditionIntent(UUID uuid, Function2<? super Intent, ? super OpenError, Unit> callback);
}
