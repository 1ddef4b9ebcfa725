// Stand-in use only: the HTTPS-proxy side that the stand-in servers under stubs/ share, so that one set
// of JVM settings (https.proxyHost/https.proxyPort at one stand-in, javax.net.ssl.trustStore at
// stubs/tls/truststore.p12, password changeit) reaches the fixed outside hosts of all of them.
// A CONNECT to one of the stand-in's own hosts (port 443) gets TLS with this folder's certificate and is
// answered by its handler; a CONNECT to another host is tunnelled on to the proxy in env NEXT_PROXY
// (host:port, e.g. the other stand-in), else refused. Plain Node.js.
'use strict';
const fs = require('fs');
const https = require('https');
const net = require('net');
const path = require('path');

const credentials = () => ({ key: fs.readFileSync(path.join(__dirname, 'stand-in.key.pem')), cert: fs.readFileSync(path.join(__dirname, 'stand-in.cert.pem')) });

// Makes proxyServer (an http.Server) answer CONNECT; returns the TLS server its own hosts are served by.
function answerConnect(proxyServer, hosts, handler, nextProxy = process.env.NEXT_PROXY) {
  const tlsServer = https.createServer(credentials(), handler);
  proxyServer.on('connect', (req, socket, head) => {
    const [host, port = '443'] = req.url.split(':');
    socket.on('error', () => socket.destroy());
    if (hosts.includes(host.toLowerCase()) && port === '443') {
      socket.write('HTTP/1.1 200 Connection Established\r\n\r\n');
      if (head && head.length) socket.unshift(head);
      tlsServer.emit('connection', socket);
    } else if (nextProxy) {
      const [nextHost, nextPort] = nextProxy.split(':');
      const next = net.connect(Number(nextPort), nextHost, () => {
        next.write(`CONNECT ${req.url} HTTP/1.1\r\nHost: ${req.url}\r\n\r\n`);
        if (head && head.length) next.write(head);
        socket.pipe(next).pipe(socket);
      });
      next.on('error', () => socket.end('HTTP/1.1 502 Bad Gateway\r\n\r\n'));
    } else {
      socket.end('HTTP/1.1 502 Bad Gateway\r\n\r\n');
    }
  });
  return tlsServer;
}

module.exports = { answerConnect };
