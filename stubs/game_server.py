"""Stand-in for the Parabellum game server (a host program that is not rebuilt).

It is used to run the app locally and in tests. Every answer is computed from
world.json beside this file and from the alerts queued with POST /api/alerts.

Usage: python3 game_server.py [PORT]   (listens on 127.0.0.1, default port 8765)
"""

import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

WORLD_FILE = Path(__file__).with_name("world.json")
APK_BYTES = bytes((i * 7 + 13) % 256 for i in range(4096))
INDEX_HTML = b"<html><body>Parabellum stand-in server</body></html>\n"

queue_lock = threading.Lock()
queued = []  # list of (cursor, kind, item), kind is "alert" or "report"
last_cursor = 0


def now_ms():
    return int(time.time() * 1000)


def load_world():
    with open(WORLD_FILE, encoding="utf-8") as f:
        return json.load(f)


def hex_distance(q, r):
    return max(abs(q), abs(r), abs(q + r))


def widget(world):
    now = now_ms()
    result = {
        "settlement": {"name": world["settlement"]["name"]},
        "goods": [
            {"icon": g["icon"], "amount": g["amount"], "rate": g["rate"]}
            for g in world["goods"]
        ],
        "queue": [
            {
                "icon": item["icon"],
                "name": item["name"],
                "town": item["town"],
                "route": item["route"],
                "at": now + item["in"] * 1000,
            }
            for item in world["queue"]
        ],
    }
    chat = world.get("fedChat")
    if chat:
        result["fedChat"] = {
            "lines": [{"from": line["from"], "text": line["text"]} for line in chat["lines"]],
            "encrypted": chat["encrypted"],
        }
    return result


def widget_map(world, radius):
    full = world["map"]
    big = full["radius"]
    n = max(0, min(radius, big))
    lo, hi = big - n, big + n
    now = now_ms()
    return {
        "name": full["name"],
        "phase": full["phase"],
        "light": full["light"],
        "radius": n,
        "rows": [row[lo:hi + 1] for row in full["rows"][lo:hi + 1]],
        "palette": full["palette"],
        "relColors": full["relColors"],
        "towns": [t for t in full["towns"] if hex_distance(t["Q"], t["R"]) <= n],
        "storms": [s for s in full["storms"] if hex_distance(s["q"], s["r"]) <= n],
        "patrols": [p for p in full["patrols"] if hex_distance(p["q"], p["r"]) <= n],
        "moves": [move_at(m, now) for m in full["moves"]],
    }


def move_at(move, now):
    result = dict(move)
    for key in ("dep", "arr", "from"):
        result[key] = now + move[key] * 1000
    return result


def int_param(params, name, default):
    try:
        return int(params[name][0])
    except (KeyError, ValueError):
        return default


def alerts_since(world, since):
    with queue_lock:
        newer = [(kind, item) for cursor, kind, item in queued if cursor > since]
        top = last_cursor if last_cursor > since else since
    return {
        "since": top,
        "multiWorld": world["multiWorld"],
        "alerts": [item for kind, item in newer if kind == "alert"],
        "reports": [item for kind, item in newer if kind == "report"],
    }


def queue_item(item):
    global last_cursor
    if "outcome" in item:
        kind = "report"
    else:
        kind = "alert"
        if "in" in item and "at" not in item:
            item["at"] = now_ms() + int(item.pop("in") * 1000)
    with queue_lock:
        last_cursor += 1
        queued.append((last_cursor, kind, item))
        return last_cursor


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, value):
        body = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_body(status, body, "application/json; charset=utf-8")

    def signed_in(self):
        cookies = self.headers.get("Cookie", "")
        return any(part.strip().startswith("pf_session=") for part in cookies.split(";"))

    def do_GET(self):
        url = urlparse(self.path)
        params = parse_qs(url.query)
        if url.path == "/":
            self.send_body(200, INDEX_HTML, "text/html; charset=utf-8")
        elif url.path.startswith("/download/"):
            self.send_body(200, APK_BYTES, "application/vnd.android.package-archive")
        elif url.path.startswith("/api/") and not self.signed_in():
            self.send_json(401, {"error": "signed out"})
        elif url.path == "/api/widget":
            self.send_json(200, widget(load_world()))
        elif url.path == "/api/widget/map":
            world = load_world()
            radius = int_param(params, "radius", world["map"]["radius"])
            self.send_json(200, widget_map(world, radius))
        elif url.path == "/api/alerts":
            self.send_json(200, alerts_since(load_world(), int_param(params, "since", 0)))
        else:
            self.send_json(404, {"error": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        if url.path.startswith("/api/") and not self.signed_in():
            self.send_json(401, {"error": "signed out"})
        elif url.path == "/api/alerts":
            length = int(self.headers.get("Content-Length", 0))
            try:
                item = json.loads(self.rfile.read(length) or b"null")
            except ValueError:
                item = None
            if isinstance(item, dict):
                self.send_json(200, {"cursor": queue_item(item)})
            else:
                self.send_json(400, {"error": "body must be a JSON object"})
        else:
            self.send_json(404, {"error": "not found"})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stand-in server on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
