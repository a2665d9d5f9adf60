#!/usr/bin/env python3
"""Stand-in for the EdmoTrack survey server, for runs and tests on this machine only.

It serves what the app calls and nothing more:
  HTTPS on 127.0.0.1:443 (the app's https://trips.example, which the JVM resolves here through
  stubs/hosts) with a self-signed certificate made at start:
    POST /api/login        LoginRequest JSON -> UserInfo JSON (a token issued), or HasErrors + ErrMessage
    POST /api/tripmanager  recording JSON    -> its MID, or -20 when uid/TK are not an issued pair
  HTTP on 127.0.0.1:<--http-port> (what the old Volley sender's serverURL is set to in a run):
    POST /api/TripManager  the same record as form fields
Users come from stubs/users.csv. Each accepted record is appended to <dir>/records.jsonl, where a
person can read what arrived. <dir> also holds cert.pem, key.pem and truststore.p12 (password
changeit), the trust store that the app's JVM is given.
"""
import argparse, csv, http.server, json, os, secrets, ssl, subprocess, sys, threading, urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
tokens = {}  # uid -> token issued at sign-in
lock = threading.Lock()


def load_users():
    with open(os.path.join(HERE, 'users.csv')) as f:
        rows = [r for r in csv.reader(f) if r and not r[0].startswith('#')]
    return {r[0]: r for r in rows}


def make_certificate(d):
    cert, key, trust = (os.path.join(d, n) for n in ('cert.pem', 'key.pem', 'truststore.p12'))
    if not os.path.exists(trust):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=trips.example',
                        '-addext', 'subjectAltName=DNS:trips.example', '-keyout', key, '-out', cert], check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'trips.example', '-file', cert, '-keystore', trust,
                        '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)
    return cert, key


def login(req):
    user = load_users().get(req.get('Username'))
    if user is None or user[1] != req.get('Password'):
        return {'HasErrors': True, 'ErrMessage': 'The username or password is not correct.'}
    uid = int(user[2])
    with lock:
        tokens[uid] = secrets.token_hex(16)
        token = tokens[uid]
    return {'Id': uid, 'HasErrors': False, 'FirstName': user[3], 'LastName': user[4], 'LocationInterval': int(user[5]),
            'DistanceFilter': float(user[6]), 'ActivityRecInterval': int(user[7]), 'TransferInterval': int(user[8]),
            'Token': token, 'RequireUpdate': False}


def record(rec, kind, store):
    try:
        uid = int(rec.get('uid'))
    except (TypeError, ValueError):
        return '-20'
    with lock:
        if not rec.get('TK') or tokens.get(uid) != rec.get('TK'):
            return '-20'
        with open(store, 'a') as f:
            f.write(json.dumps(dict(rec, via=kind)) + '\n')
    return str(rec.get('MID'))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        path = self.path.lower()
        if path == '/api/login' and self.server.secure:
            answer = json.dumps(login(json.loads(body)))
        elif path == '/api/tripmanager' and self.server.secure:
            answer = record(json.loads(body), 'json', self.server.store)
        elif path == '/api/tripmanager':
            answer = record({k: v[0] for k, v in urllib.parse.parse_qs(body).items()}, 'form', self.server.store)
        else:
            self.send_error(404)
            return
        data = answer.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json' if answer.startswith('{') else 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write('stub: ' + fmt % args + '\n')


def serve(port, store, context=None):
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.secure, server.store = context is not None, store
    if context:
        server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    p = argparse.ArgumentParser(description='EdmoTrack survey-server stand-in')
    p.add_argument('--dir', default=os.path.join(HERE, '..', 'target', 'stub'))
    p.add_argument('--https-port', type=int, default=443)
    p.add_argument('--http-port', type=int, default=8765)
    a = p.parse_args()
    os.makedirs(a.dir, exist_ok=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*make_certificate(a.dir))
    store = os.path.join(a.dir, 'records.jsonl')
    serve(a.https_port, store, context)
    serve(a.http_port, store)
    print('stub ready: https://trips.example:%d (127.0.0.1), http://127.0.0.1:%d, records in %s'
          % (a.https_port, a.http_port, os.path.abspath(store)), flush=True)
    threading.Event().wait()


if __name__ == '__main__':
    main()
