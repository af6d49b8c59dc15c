#!/usr/bin/env python3
"""Stand-in for the site server (площадка) that the Brodyn app talks to.

Not the real server: a small replacement that serves only the calls the app makes (ApiClient,
UpdateChecker, the console WebView), each answer computed from the request and one JSON state
file, which is read on every request and written back when a request changes it.

    python3 stubs/site_server.py PORT STATE.json      (PORT 0: a free port; bound to 127.0.0.1)

It prints "listening on http://127.0.0.1:PORT" once it serves.
"""
import base64
import html
import json
import secrets
import sys
import time
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

STATE_FILE = sys.argv[2] if len(sys.argv) > 2 else "stubs/site.json"
sessions = set()


def load():
    with open(STATE_FILE, encoding="utf-8") as f:
        return json.load(f)


def save(state):
    with open(STATE_FILE, "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=2)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, headers=()):
        is_json = isinstance(body, dict)
        data = (json.dumps(body, ensure_ascii=False) if is_json else body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8" if is_json else "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body()).items()}

    def do_GET(self):
        state = load()
        if self.path == "/api/health":
            self.reply(200, {"ok": state.get("ready", True), "workspace": state["workspace"],
                             "hunters": len(state["hunters"])})
        elif self.path == "/api/app-update":
            app = state["app"]
            keys = ["versionCode", "versionName", "apkUrl", "changelog", "reinstallHint"]
            self.reply(200, {k: app[k] for k in keys if k in app})
        elif self.path == "/":
            cookie = SimpleCookie(self.headers.get("Cookie", ""))
            if "brodyn_session" in cookie and cookie["brodyn_session"].value in sessions:
                self.reply(200, console_page(state))
            else:
                self.reply(200, login_page(""))
        else:
            self.reply(404, {"ok": False, "error": "not found"})

    def do_POST(self):
        state = load()
        if self.path == "/login":
            if self.form().get("password") != state["password"]:
                self.reply(200, login_page("Неверный пароль"))
                return
            token = secrets.token_hex(16)
            sessions.add(token)
            self.reply(303, "", [("Location", "/"), ("Set-Cookie", f"brodyn_session={token}; Path=/")])
        elif self.path == "/api/worker/heartbeat":
            req = json.loads(self.body())
            if req.get("password") != state["password"]:
                self.reply(401, {"ok": False, "error": "wrong password"})
                return
            device = state.setdefault("devices", {}).setdefault(req["device_id"], {})
            device.update(name=req.get("name"), battery=req.get("battery"), wifi=req.get("wifi"),
                          app_version=req.get("app_version"), active_slugs=req.get("active_slugs", []),
                          seen=int(time.time()))
            commands = device.get("commands", [])
            device["commands"] = []
            save(state)
            self.reply(200, {"ok": True, "assigned_slugs": device.get("assigned_slugs", []),
                             "commands": [{k: c.get(k, "") for k in ("id", "action", "slug")} for c in commands],
                             "lease_ttl": 90})
        elif self.path == "/api/export-bundle":
            form = self.form()
            if form.get("password") != state["password"]:
                self.reply(403, {"ok": False, "error": "wrong password"})
                return
            if form.get("stop_hunters") == "1":
                for hunter in state["hunters"]:
                    hunter["running"] = False
                save(state)
            data = json.dumps({k: state[k] for k in ("workspace", "settings", "hunters")},
                              ensure_ascii=False).encode("utf-8")
            self.reply(200, {"ok": True, "workspace": state["workspace"], "bytes": len(data),
                             "bundle_b64": base64.b64encode(data).decode("ascii")})
        elif self.path == "/api/failback-sync":
            req = json.loads(self.body())
            if req.get("password") != state["password"]:
                self.reply(403, {"ok": False, "error": "wrong password"})
                return
            settings = req.get("settings") or {}
            state["settings"].update(settings)
            restart = bool(req.get("restart_hunters"))
            if restart:
                for hunter in state["hunters"]:
                    hunter["running"] = True
            save(state)
            self.reply(200, {"ok": True, "applied": len(settings), "restarted": restart})
        else:
            self.reply(404, {"ok": False, "error": "not found"})


def login_page(error):
    return (f"<html><body><h1>Вход</h1><p>{html.escape(error)}</p><form method='post' action='/login'>"
            "<input type='password' name='password'><button>Войти</button></form></body></html>")


def console_page(state):
    hunters = "".join(f"<li>{html.escape(h['slug'])}: {'работает' if h.get('running') else 'остановлен'}</li>"
                      for h in state["hunters"])
    devices = "".join(f"<li>{html.escape(d.get('name') or i)} ({html.escape(i)}): "
                      f"{html.escape(', '.join(d.get('assigned_slugs', [])))}</li>"
                      for i, d in state.get("devices", {}).items())
    return (f"<html><body><h1>{html.escape(state['workspace'])}</h1><h2>Охотники</h2><ul>{hunters}</ul>"
            f"<h2>Устройства</h2><ul>{devices}</ul></body></html>")


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(f"listening on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
