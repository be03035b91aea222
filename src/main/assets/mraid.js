/* The page side of MRAID. The SDK's AdViewController pushes state, geometry and events through the
   set and fire functions below; the creative's calls reach it as mraid:// URLs, one at a time (the
   SDK answers each with mraid.nativeCallComplete()). */
(function () {
  if (window.mraid) {
    return;
  }
  var mraid = window.mraid = {};

  mraid.LogLevelEnum = { DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4 };
  mraid.logLevel = mraid.LogLevelEnum.NONE;
  function log(level, message) {
    if (level >= mraid.logLevel) {
      console.log('mraid: ' + message);
    }
  }

  var state = 'loading';
  var placementType = '';
  var viewable = false;
  var screenSize = { width: 0, height: 0 };
  var maxSize = { width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var supported = {};
  var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var listeners = {};
  var calls = [];
  var calling = false;

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try {
        list[i].apply(null, args || []);
      } catch (e) {
        log(mraid.LogLevelEnum.ERROR, 'listener for ' + event + ' failed: ' + e);
      }
    }
  }

  function nextCall() {
    calling = calls.length > 0;
    if (calling) {
      window.location = calls.shift();
    }
  }

  function callNative(command, params) {
    var url = 'mraid://' + command;
    var args = [];
    for (var key in params) {
      if (params.hasOwnProperty(key)) {
        args.push(key + '=' + encodeURIComponent(params[key]));
      }
    }
    if (args.length) {
      url += '?' + args.join('&');
    }
    log(mraid.LogLevelEnum.DEBUG, 'calling ' + url);
    calls.push(url);
    if (!calling) {
      nextCall();
    }
  }

  function copy(object) {
    var result = {};
    for (var key in object) {
      if (object.hasOwnProperty(key)) {
        result[key] = object[key];
      }
    }
    return result;
  }

  // The creative's API
  mraid.getVersion = function () { return '2.0'; };
  mraid.getState = function () { return state; };
  mraid.getPlacementType = function () { return placementType; };
  mraid.isViewable = function () { return viewable; };
  mraid.getScreenSize = function () { return copy(screenSize); };
  mraid.getMaxSize = function () { return copy(maxSize); };
  mraid.getDefaultPosition = function () { return copy(defaultPosition); };
  mraid.getCurrentPosition = function () { return copy(currentPosition); };
  mraid.supports = function (feature) { return supported[feature] === true; };
  mraid.getExpandProperties = function () { return copy(expandProperties); };
  mraid.getOrientationProperties = function () { return copy(orientationProperties); };

  mraid.addEventListener = function (event, listener) {
    (listeners[event] = listeners[event] || []).push(listener);
  };
  mraid.removeEventListener = function (event, listener) {
    if (!listener) {
      delete listeners[event];
      return;
    }
    var list = listeners[event] || [];
    var index = list.indexOf(listener);
    if (index >= 0) {
      list.splice(index, 1);
    }
  };

  mraid.open = function (url) { callNative('open', { url: url }); };
  mraid.playVideo = function (url) { callNative('playVideo', { url: url }); };
  mraid.close = function () { callNative('close'); };
  mraid.expand = function () { callNative('expand'); };
  mraid.useCustomClose = function (useCustomClose) {
    expandProperties.useCustomClose = !!useCustomClose;
    callNative('useCustomClose', { useCustomClose: !!useCustomClose });
  };
  mraid.setExpandProperties = function (properties) {
    for (var key in properties) {
      if (properties.hasOwnProperty(key) && expandProperties.hasOwnProperty(key)) {
        expandProperties[key] = properties[key];
      }
    }
  };
  mraid.setOrientationProperties = function (properties) {
    for (var key in properties) {
      if (properties.hasOwnProperty(key) && orientationProperties.hasOwnProperty(key)) {
        orientationProperties[key] = properties[key];
      }
    }
  };

  // What the SDK calls
  mraid.nativeCallComplete = function () { nextCall(); };
  mraid.setPlacementType = function (type) { placementType = type; };
  mraid.setScreenSize = function (width, height) { screenSize = { width: width, height: height }; };
  mraid.setMaxSize = function (width, height) { maxSize = { width: width, height: height }; };
  mraid.setDefaultPosition = function (x, y, width, height) {
    defaultPosition = { x: x, y: y, width: width, height: height };
  };
  mraid.setCurrentPosition = function (x, y, width, height) {
    var resized = width !== currentPosition.width || height !== currentPosition.height;
    currentPosition = { x: x, y: y, width: width, height: height };
    if (resized) {
      fire('sizeChange', [width, height]);
    }
  };
  mraid.setSupports = function (feature, isSupported) { supported[feature] = isSupported; };
  mraid.fireReadyEvent = function () { fire('ready'); };
  mraid.fireStateChangeEvent = function (newState) {
    if (state !== newState) {
      state = newState;
      fire('stateChange', [state]);
    }
  };
  mraid.fireViewableChangeEvent = function (isViewable) {
    if (viewable !== isViewable) {
      viewable = isViewable;
      fire('viewableChange', [viewable]);
    }
  };
  mraid.fireExposureChangeEvent = function (exposedPercentage) {
    fire('exposureChange', [exposedPercentage, null, null]);
  };
}());
