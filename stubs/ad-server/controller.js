// Stand-in for the controller script that the ad server serves to the SDK (the ad server can't be
// had here). It defines what the preload part calls, and keeps each call in `received` so that it
// can be read back with JSON.stringify(received).
var received = [];

function PreloadController(width, height) {
    received.push({ call: "PreloadController", width: width, height: height });
}

PreloadController.prototype.nativePreloadDidRemove = function (viewModelIdentifier) {
    received.push({ call: "nativePreloadDidRemove", viewModelIdentifier: viewModelIdentifier });
};

PreloadController.prototype.cachedVastOfferWithDirective = function (adToPreload, cachedAd) {
    received.push({ call: "cachedVastOfferWithDirective", adToPreload: adToPreload, cachedAd: cachedAd });
};

var HYPRRequestParameterManager = {
    updateVastCacheState: function (adState) {
        received.push({ call: "updateVastCacheState", adState: adState });
    }
};
