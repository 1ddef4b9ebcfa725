// Downloads ${pdfUrl} from inside the page (so the page's session and blob: URLs apply) and hands
// the PDF to the app's ${javascriptInterfaceName} interface as a base64 data URL.
(function () {
    var app = window['${javascriptInterfaceName}'];
    var pdfUrl = '${pdfUrl}';
    var request = new XMLHttpRequest();
    request.open('GET', pdfUrl, true);
    request.responseType = 'blob';
    request.onprogress = function (event) {
        app.handleJsPdfDownloadProgress(event.loaded, event.lengthComputable ? event.total : -1);
    };
    request.onload = function () {
        if (request.status !== 0 && (request.status < 200 || request.status >= 300)) {
            app.handleJsPdfDownloadError(pdfUrl, 'HTTP status ' + request.status);
            return;
        }
        var reader = new FileReader();
        reader.onloadend = function () {
            app.handleJsPdfDownloadSuccess(pdfUrl, reader.result);
        };
        reader.onerror = function () {
            app.handleJsPdfDownloadError(pdfUrl, 'could not read the downloaded PDF');
        };
        reader.readAsDataURL(new Blob([request.response], { type: '${mimeType}' }));
    };
    request.onerror = function () {
        app.handleJsPdfDownloadError(pdfUrl, 'network error');
    };
    request.send();
})();
