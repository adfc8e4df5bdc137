// Fits the image the page's Android object names to the web view; AsyncImageView's pages use it.
function resize() {
    var img = document.getElementById('image');
    var ratio = Android.getPixelRatio();
    var width = Android.getWidth() / ratio, height = Android.getHeight() / ratio;
    if (Android.shouldPreserveAspectRatio() && img.naturalWidth > 0 && img.naturalHeight > 0) {
        var scale = Math.min(width / img.naturalWidth, height / img.naturalHeight);
        width = img.naturalWidth * scale;
        height = img.naturalHeight * scale;
    }
    img.style.width = width + 'px';
    img.style.height = height + 'px';
    if (Android.isDebug()) {
        Android.debugLog('image ' + img.src + ' at ' + width + 'x' + height);
    }
}
