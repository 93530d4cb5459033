/*
 * Exposes four process-wide ProviderSingleWrapper slots, each built with a no-argument constructor
 * in the static initializer, through which other code shares a local news feed ID list manager, a
 * tab group config provider, an optional link tap handler and a login state provider. The instance
 * getters return the same static objects, so going through INSTANCE or the static fields reaches
 * identical wrappers.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.common.Optional;
import fi.selbenix.common.promise.ProviderSingleWrapper;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.login.LoginStateProvider;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsLinkTapHandler;

public final class Provider {
   public static final ProviderSingleWrapper<LocalNewsFeedIdListManager> localNewsFeedIdListManager;
   public static final ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProvider;
   public static final ProviderSingleWrapper<Optional<NewsLinkTapHandler>> linkTapHandler;
   public static final ProviderSingleWrapper<LoginStateProvider> loginStateProvider;
   /**
    * Sole instance; the private constructor stops any other from being made.
    */
   public static final Provider INSTANCE;

   public final ProviderSingleWrapper<LocalNewsFeedIdListManager> getLocalNewsFeedIdListManager() {
      return localNewsFeedIdListManager;
   }

   public final ProviderSingleWrapper<TabGroupConfigProvider> getTabGroupConfigProvider() {
      return tabGroupConfigProvider;
   }

   public final ProviderSingleWrapper<Optional<NewsLinkTapHandler>> getLinkTapHandler() {
      return linkTapHandler;
   }

   public final ProviderSingleWrapper<LoginStateProvider> getLoginStateProvider() {
      return loginStateProvider;
   }

   private Provider() {
   }

   static {
      // The class initializer runs once, on first use of Provider, so every caller sees the same
      // four wrappers.
      Provider instance = new Provider();
      INSTANCE = instance;
      localNewsFeedIdListManager = new ProviderSingleWrapper<>();
      tabGroupConfigProvider = new ProviderSingleWrapper<>();
      linkTapHandler = new ProviderSingleWrapper<>();
      loginStateProvider = new ProviderSingleWrapper<>();
   }
}
