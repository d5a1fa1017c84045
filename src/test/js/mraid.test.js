// mraid.js against a stand-in page: the SDK side is played by reading the mraid:// navigations and
// calling window.mraidBridge as MRAIDWebView does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname,
  '../../main/resources/com/ralnoro/ia/android/sdk/res/js/mraid.js'), 'utf8');

function page() {
  const sent = [];
  const pushed = [];
  const onReady = [];
  const window = {
    location: {},
    document: {
      readyState: 'loading',
      documentElement: { outerHTML: '<html><data data-creativeid="C1"></data></html>' },
      addEventListener: (event, listener) => { if (event === 'DOMContentLoaded') onReady.push(listener); }
    },
    SASIA_MRAID: { receiveInnerHTML: (html) => pushed.push(html) }
  };
  Object.defineProperty(window.location, 'href', { set: (url) => sent.push(url) });
  vm.runInNewContext(source, { window, encodeURIComponent, JSON });
  return { window, sent, pushed, domReady: () => onReady.forEach((l) => l()) };
}

test('loaded goes first and later commands wait for sdkExecutionDone', () => {
  const { window, sent } = page();
  window.mraid.useCustomClose(true);
  window.mraid.close();
  assert.deepStrictEqual(sent, ['mraid://loaded']);
  window.mraidBridge.sdkExecutionDone();
  assert.deepStrictEqual(sent, ['mraid://loaded', 'mraid://useCustomClose/true']);
  window.mraidBridge.sdkExecutionDone();
  assert.strictEqual(sent[2], 'mraid://close');
});

test('arguments are encoded twice and keep the order the SDK reads', () => {
  const { window, sent } = page();
  window.mraidBridge.sdkExecutionDone();
  window.mraid.open('https://bank.example/offer?a=1&b=2');
  window.mraidBridge.sdkExecutionDone();
  window.mraid.setResizeProperties({ offsetX: 10, offsetY: 20, width: 300, height: 250 });
  window.mraidBridge.sdkExecutionDone();
  window.mraid.setOrientationProperties({ allowOrientationChange: false, forceOrientation: 'landscape' });
  window.mraidBridge.sdkExecutionDone();
  window.mraid.setExpandProperties({ width: 320, height: 480, useCustomClose: true });
  assert.strictEqual(sent[1], 'mraid://open/' + encodeURIComponent(encodeURIComponent('https://bank.example/offer?a=1&b=2')));
  assert.strictEqual(sent[2], 'mraid://setResizeProperties/10/20/300/250/top-right/true');
  assert.strictEqual(sent[3], 'mraid://setOrientationProperties/false/landscape');
  assert.strictEqual(sent[4], 'mraid://setExpandProperties/320/480/true/true');
});

test('the expand size is the screen the SDK reports until the ad sets its own', () => {
  const { window, sent } = page();
  window.mraidBridge.setMaxSize(360, 592, 360, 640);
  assert.deepStrictEqual({ ...window.mraid.getExpandProperties() }, { width: 360, height: 640, useCustomClose: false, isModal: true });
  window.mraidBridge.sdkExecutionDone();
  window.mraid.setExpandProperties({ useCustomClose: true });
  window.mraidBridge.sdkExecutionDone();
  window.mraid.setExpandProperties({ height: 300 });
  assert.strictEqual(sent[1], 'mraid://setExpandProperties/360/640/true/true');
  assert.strictEqual(sent[2], 'mraid://setExpandProperties/360/300/true/true');
});

test('the SDK state reaches the ad through events and getters', () => {
  const { window } = page();
  const seen = [];
  window.mraid.addEventListener('ready', () => seen.push('ready'));
  window.mraid.addEventListener('stateChange', (s) => seen.push('state ' + s));
  window.mraid.addEventListener('viewableChange', (v) => seen.push('viewable ' + v));
  window.mraid.addEventListener('error', (message, action) => seen.push(action + ': ' + message));
  window.mraidBridge.sdkReady(false, true, 'default', false, false, true, false, false);
  window.mraidBridge.setIsViewable(true);
  window.mraidBridge.error('storePicture', 'Picture storage feature is disabled.');
  assert.deepStrictEqual(seen, ['state default', 'ready', 'viewable true', 'storePicture: Picture storage feature is disabled.']);
  assert.strictEqual(window.mraid.getPlacementType(), 'interstitial');
  assert.strictEqual(window.mraid.supports('tel'), true);
  assert.strictEqual(window.mraid.getState(), 'default');
});

test('the page HTML is pushed once the document is parsed', () => {
  const { pushed, domReady } = page();
  assert.deepStrictEqual(pushed, []);
  domReady();
  assert.deepStrictEqual(pushed, ['<html><data data-creativeid="C1"></data></html>']);
});
