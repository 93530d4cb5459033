// The stand-in ad server's slot selector: the ad packages it knows and the slots each may fill. The
// app downloads the packages that getAdList names, enables each one it has on disk, and asks getAd
// for a slot; the first enabled ad of that slot is chosen, and each slot's shows are counted.
var adSelector = { getInstance: function () {
  var ads = [{ id: 'a1', url: 'https://appdata.adserver.example/ads/a1.zip', slots: ['news', 'lehti', 'uutislista'] }];
  var enabled = {}, shown = {};
  return {
    enableAd: function (id) { enabled[id] = true; },
    getAdList: function () {
      return ads.map(function (ad) { return { id: ad.id, url: ad.url }; });
    },
    getState: function () { return { shown: shown }; },
    setState: function (state) { shown = JSON.parse(state).shown || {}; },
    getAd: function (config) {
      var chosen = ads.filter(function (ad) {
        return enabled[ad.id] && ad.slots.indexOf(config.slotName) >= 0;
      })[0];
      return { currentState: JSON.stringify({ shown: shown }), id: chosen ? chosen.id : null };
    },
    didShowAdForSlot: function (id, slot) { shown[slot] = (shown[slot] || 0) + 1; },
    didNotShowAdForSlot: function (id, slot) { }
  };
} };
