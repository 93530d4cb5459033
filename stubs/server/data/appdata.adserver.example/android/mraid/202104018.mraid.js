// Stand-in mraid.js of the stand-in ad server (not the ad service's own script): the MRAID and
// richie APIs an ad's page calls, over the app's bridge. The page posts messages to the app with
// RichieAndroidJSI.postMessageOnUiThread(base, parametersJson, callback) (RichieMraidEventProcessor
// handles each base); the app calls richie.sdk.adWasLoaded({supports}), adBecameVisible(),
// adWasDismissed() and executeCallback(requestIdentifier, result) back.
(function () {
  var state = 'loading', viewable = false, supports = [], listeners = {}, callbacks = {}, next = 1;
  function post(base, payload, extra) {
    var parameters = extra || {};
    if (payload !== undefined) { parameters.payload = payload; }
    window.RichieAndroidJSI.postMessageOnUiThread(base, JSON.stringify(parameters), '');
  }
  function request(base, payload, callback) {
    var id = next++;
    callbacks[id] = callback;
    post(base, payload, { requestIdentifier: id });
  }
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
  }
  function setViewable(value) {
    if (viewable !== value) { viewable = value; fire('viewableChange', value); }
  }
  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return 'inline'; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return supports.indexOf(feature) >= 0; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return listener && l !== listener; });
    },
    open: function (url, target) { post('mraid.open', target ? { url: url, target: target } : { url: url }); },
    playVideo: function (url) { post('mraid.playVideo', { data: url }); },
    close: function () { post('richie.close'); },
    expand: function () { fire('error', 'expand is not supported', 'expand'); },
    useCustomClose: function () { }
  };
  window.richie = {
    submitForm: function (data) { post('richie.submitForm', undefined, { data: data }); },
    analyticsEvent: function (type, data) { post('richie.analyticsevent', undefined, { notificationType: type, data: data }); },
    setGlobalPersistedParameter: function (key, value, maxAge) {
      var payload = { key: key, value: value === undefined ? null : value };
      if (maxAge !== undefined) { payload['max-age'] = maxAge; }
      post('richie.setGlobalPersistedParameter', payload);
    },
    getGlobalPersistedParameter: function (key, callback) {
      request('richie.getGlobalPersistedParameter', { key: key }, function (result) { callback(result.value); });
    },
    nativeRequest: function (payload, callback) { request('richie.nativeRequest', payload, callback); },
    openSignIn: function () { post('richie.openSignIn'); },
    disableSwipingInContainer: function () { post('richie.disableSwipingInContainer'); },
    enableSwipingInContainer: function () { post('richie.enableSwipingInContainer'); },
    setConsent: function (content) { post('richie.setConsent', content); },
    close: function () { post('richie.close'); },
    sdk: {
      adWasLoaded: function (info) {
        supports = (info && info.supports) || [];
        state = 'default';
        fire('ready');
        fire('stateChange', state);
      },
      adBecameVisible: function () { setViewable(true); },
      adWasDismissed: function () { setViewable(false); },
      executeCallback: function (id, result) {
        var callback = callbacks[id];
        delete callbacks[id];
        if (callback) { callback(typeof result === 'string' ? JSON.parse(result) : result); }
      }
    }
  };
})();
