// The MRAID bridge between an ad's page and MRAIDWebView: window.mraid for the ad, window.mraidBridge
// for the SDK. Commands go to the SDK as navigations to mraid://command/arg/..., "loaded" first and
// then one at a time, each after the SDK's sdkExecutionDone(). Arguments are encoded twice, as the
// SDK decodes them twice.
(function (window) {
  'use strict';
  var document = window.document;
  var queue = [];
  var waiting = false;
  var listeners = {};
  var state = 'loading';
  var viewable = false;
  var placement = 'inline';
  var features = {};
  var maxSize = { width: 0, height: 0 };
  var screenSize = { width: 0, height: 0 };
  var position = { x: 0, y: 0, width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  // -1: MRAID's default expand size, the whole screen (as the SDK reports it), until the ad sets its own
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = null;
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };

  function encode(value) {
    return encodeURIComponent(encodeURIComponent(String(value)));
  }

  function send() {
    if (waiting || queue.length === 0) return;
    waiting = true;
    window.location.href = queue.shift();
  }

  function command(name, args) {
    var url = 'mraid://' + name;
    (args || []).forEach(function (arg) { url += '/' + encode(arg); });
    queue.push(url);
    send();
  }

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (listener) { listener.apply(window, args); });
  }

  function expandSize(key) {
    return expandProperties[key] < 0 ? screenSize[key] : expandProperties[key];
  }

  function setState(newState) {
    if (newState === state) return;
    state = newState;
    fire('stateChange', state);
  }

  var mraid = {
    getVersion: function () { return '2.0'; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      if (!listeners[event]) return;
      listeners[event] = listener ? listeners[event].filter(function (l) { return l !== listener; }) : [];
    },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    getPlacementType: function () { return placement; },
    supports: function (feature) { return features[feature] === true; },
    getMaxSize: function () { return { width: maxSize.width, height: maxSize.height }; },
    getScreenSize: function () { return { width: screenSize.width, height: screenSize.height }; },
    getCurrentPosition: function () { return { x: position.x, y: position.y, width: position.width, height: position.height }; },
    getDefaultPosition: function () {
      return { x: defaultPosition.x, y: defaultPosition.y, width: defaultPosition.width, height: defaultPosition.height };
    },
    open: function (url) { command('open', [url]); },
    close: function () { command('close'); },
    expand: function (url) { command('expand', url ? [url] : []); },
    getExpandProperties: function () {
      return { width: expandSize('width'), height: expandSize('height'),
        useCustomClose: expandProperties.useCustomClose, isModal: true };
    },
    setExpandProperties: function (properties) {
      ['width', 'height', 'useCustomClose'].forEach(function (key) {
        if (properties && properties[key] !== undefined) expandProperties[key] = properties[key];
      });
      command('setExpandProperties', [expandSize('width'), expandSize('height'),
        !!expandProperties.useCustomClose, true]);
    },
    useCustomClose: function (custom) {
      expandProperties.useCustomClose = !!custom;
      command('useCustomClose', [!!custom]);
    },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (properties) {
      resizeProperties = properties;
      command('setResizeProperties', [properties.offsetX, properties.offsetY, properties.width, properties.height,
        properties.customClosePosition || 'top-right', properties.allowOffscreen !== false]);
    },
    resize: function () { command('resize'); },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (properties) {
      if (properties.allowOrientationChange !== undefined) {
        orientationProperties.allowOrientationChange = !!properties.allowOrientationChange;
      }
      if (properties.forceOrientation) orientationProperties.forceOrientation = properties.forceOrientation;
      command('setOrientationProperties', [orientationProperties.allowOrientationChange, orientationProperties.forceOrientation]);
    },
    playVideo: function (url) { command('playVideo', [url]); },
    storePicture: function (url) { command('storePicture', [url]); },
    createCalendarEvent: function (parameters) { command('createCalendarEvent', [JSON.stringify(parameters)]); }
  };

  window.mraidBridge = {
    error: function (action, message) { fire('error', message, action); },
    setMaxSize: function (width, height, screenWidth, screenHeight) {
      maxSize = { width: width, height: height };
      screenSize = { width: screenWidth, height: screenHeight };
    },
    sdkExecutionDone: function () {
      waiting = false;
      send();
    },
    sdkReady: function (customClose, isInterstitial, newState, isViewable, sms, tel, picture, calendar) {
      expandProperties.useCustomClose = !!customClose;
      placement = isInterstitial ? 'interstitial' : 'inline';
      viewable = !!isViewable;
      features = { sms: !!sms, tel: !!tel, storePicture: !!picture, calendar: !!calendar, inlineVideo: false };
      setState(newState);
      fire('ready');
    },
    setDefaultPosition: function () {
      defaultPosition = { x: position.x, y: position.y, width: position.width, height: position.height };
    },
    setPosition: function (x, y, width, height) {
      var resized = width !== position.width || height !== position.height;
      position = { x: x, y: y, width: width, height: height };
      if (resized) fire('sizeChange', width, height);
    },
    setState: setState,
    setTracing: function () {},
    setIsViewable: function (isViewable) {
      if (!!isViewable === viewable) return;
      viewable = !!isViewable;
      fire('viewableChange', viewable);
    }
  };
  window.mraid = mraid;

  function pushPage() {
    if (window.SASIA_MRAID) window.SASIA_MRAID.receiveInnerHTML(document.documentElement.outerHTML);
  }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', pushPage);
  } else {
    pushPage();
  }
  command('loaded');
})(window);
