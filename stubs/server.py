#!/usr/bin/env python3
"""Stand-in for the student app's backend, which can't be had here, for local runs
and manual tries. Serves the "Backend contract" of shared/NOTES.md on 127.0.0.1,
keeping all state in memory; users, plans, playlists, thresholds and staff come
from data.json beside this file.

Usage: python3 stubs/server.py PORT
Extra for checking: GET /api/session/{id} returns what was recorded on a session.
"""
import json, os, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
USERS = {u["id"]: u for u in DATA["users"]}
STAFF = {s["id"]: s for s in DATA["staff"]}
USER_TOKEN = {uid: secrets.token_hex(16) for uid in USERS}
TOKENS = {s["token"]: ("staff", s["id"]) for s in DATA["staff"]}
TOKENS.update({t: ("user", uid) for uid, t in USER_TOKEN.items()})

LOCK = threading.Lock()
SESSIONS = {}  # id -> record
SOS = []  # waiting SOS calls: {"room", "user_id", "user_name", "staff_id"}
PENDING = {}  # user_id -> {"room", "caller_name"} placed by staff
ROOMS = {}  # room -> [(sender token, message)]


class Err(Exception):
    """Err(status, detail): answered as a 4xx with {"detail"}."""


def log(*a):
    print(time.strftime("%H:%M:%S"), *a, flush=True)


def staff_name(sid):
    return STAFF[sid]["name"] if sid in STAFF else ""


def user_of(body):
    try:
        uid = int(body.get("user_id"))
    except (TypeError, ValueError):
        raise Err(400, "user_id required")
    if uid not in USERS:
        raise Err(404, "unknown user")
    return uid


def own(who, uid):
    if who[0] == "user" and who[1] != uid:
        raise Err(403, "not your account")


def session(who, sid):
    s = SESSIONS.get(int(sid))
    if not s:
        raise Err(404, "unknown session")
    own(who, s["user_id"])
    return s


def bind(who, tok, body, q):
    phone = str(body.get("phone", "")).strip()
    u = next((u for u in USERS.values() if u["phone"] == phone), None)
    if not u:
        raise Err(404, "该手机号未登记，请联系老师")
    user = {k: u[k] for k in ("id", "name", "band_mac", "identity")}
    user.update(token=USER_TOKEN[u["id"]], instructor=staff_name(u["instructor"]),
                assistant=staff_name(u["assistant"]))
    return {"user": user, "plan": u["plan"], "playlist": u["playlist"]}


def start(who, tok, body, q):
    uid = user_of(body)
    own(who, uid)
    with LOCK:
        sid = len(SESSIONS) + 1
        SESSIONS[sid] = {"session_id": sid, "user_id": uid, "mirror": bool(body.get("mirror")),
                         "has_band": bool(body.get("has_band")), "started": time.time(),
                         "vitals": [], "phases": [], "motion_events": [], "status": None, "rpe": None}
    log("session", sid, "start user", uid)
    return {"session_id": sid, "playlist": USERS[uid]["playlist"], "thresholds": DATA["thresholds"]}


def record(who, sid, what, value, change):
    """Records one thing the app sent on session sid, under LOCK; change(s) does it."""
    s = session(who, sid)
    with LOCK:
        change(s)
    log("session", sid, what, value)
    return {"ok": True}


def vitals(who, tok, body, q, sid):
    if "metric" not in body or not isinstance(body.get("value"), (int, float)):
        raise Err(400, "metric and numeric value required")
    return record(who, sid, "vitals", body, lambda s: s["vitals"].append(dict(body, t=time.time())))


def phase(who, tok, body, q, sid):
    if not q.get("phase"):
        raise Err(400, "phase required")
    entry = {"phase": q["phase"], "t": time.time()}
    return record(who, sid, "phase", q["phase"], lambda s: s["phases"].append(entry))


def motion(who, tok, body, q, sid):
    if not isinstance(body.get("events"), list):
        raise Err(400, "events list required")
    return record(who, sid, "motion_events", body["events"], lambda s: s["motion_events"].extend(body["events"]))


def finish(who, tok, body, q, sid):
    if not body.get("status"):
        raise Err(400, "status required")
    return record(who, sid, "finish", body,
                  lambda s: s.update(status=body["status"], rpe=body.get("rpe"), ended=time.time()))


def show(who, tok, body, q, sid):
    return session(who, sid)


def sos(who, tok, body, q):
    uid = user_of(body)
    own(who, uid)
    sid = USERS[uid]["instructor"]
    if sid not in STAFF:
        raise Err(409, "暂未分配指导老师")
    room = "sos-" + secrets.token_hex(6)
    with LOCK:
        SOS.append({"room": room, "user_id": uid, "user_name": USERS[uid]["name"], "staff_id": sid})
    log("sos", room, "user", uid, "-> staff", sid)
    return {"room": room}


def incoming(who, tok, body, q, sid):
    if who != ("staff", int(sid)):
        raise Err(403, "staff token of this staff member required")
    with LOCK:
        calls = [{k: c[k] for k in ("room", "user_id", "user_name")} for c in SOS if c["staff_id"] == int(sid)]
    return {"calls": calls}


def invite(who, tok, body, q):
    if who[0] != "staff":
        raise Err(403, "staff token required")
    uid = user_of(body)
    room = "call-" + secrets.token_hex(6)
    with LOCK:
        PENDING[uid] = {"room": room, "caller_name": body.get("caller_name") or staff_name(who[1])}
    log("invite", room, "user", uid)
    return {"room": room}


def pending(who, tok, body, q, uid):
    own(who, int(uid))
    with LOCK:
        return PENDING.pop(int(uid), {})


def signal_post(who, tok, body, q, room):
    if not isinstance(body.get("type"), str):
        raise Err(400, "type required")
    with LOCK:
        msgs = ROOMS.setdefault(room, [])
        seq = len(msgs) + 1
        msgs.append((tok, dict(body, seq=seq)))
        if who[0] == "staff" or body["type"] == "bye":
            SOS[:] = [c for c in SOS if c["room"] != room]
    log("signal", room, seq, body["type"])
    return {"ok": True, "seq": seq}


def signal_get(who, tok, body, q, room):
    try:
        after = int(q.get("after", 0))
    except ValueError:
        raise Err(400, "after must be a number")
    with LOCK:
        return {"messages": [m for t, m in ROOMS.get(room, []) if m["seq"] > after and t != tok]}


ROUTES = [  # method, path pattern, handler, token required
    ("POST", r"/api/app/bind", bind, False),
    ("POST", r"/api/session/start", start, True),
    ("POST", r"/api/session/(\d+)/vitals", vitals, True),
    ("POST", r"/api/session/(\d+)/phase", phase, True),
    ("POST", r"/api/session/(\d+)/motion_events", motion, True),
    ("POST", r"/api/session/(\d+)", finish, True),
    ("GET", r"/api/session/(\d+)", show, True),
    ("POST", r"/api/call/sos", sos, True),
    ("GET", r"/api/call/incoming/(\d+)", incoming, True),
    ("POST", r"/api/call/invite", invite, True),
    ("GET", r"/api/call/state/pending/(\d+)", pending, True),
    ("POST", r"/api/call/([^/]+)/signal", signal_post, True),
    ("GET", r"/api/call/([^/]+)/signal", signal_get, True),
]


class Handler(BaseHTTPRequestHandler):
    def cors(self):
        self.send_header("Access-Control-Allow-Origin", "*")
        self.send_header("Access-Control-Allow-Headers", "Content-Type, X-App-Token")
        self.send_header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.cors()
        self.end_headers()
        self.wfile.write(data)

    def do_OPTIONS(self):
        self.send_response(204)
        self.cors()
        self.send_header("Access-Control-Allow-Private-Network", "true")
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n else b""
            for meth, pat, fn, auth in ROUTES:
                m = re.fullmatch(pat, url.path)
                if m and meth == method:
                    break
            else:
                raise Err(404, "not found")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise Err(400, "invalid JSON")
            if not isinstance(body, dict):
                raise Err(400, "JSON object expected")
            tok = self.headers.get("X-App-Token", "")
            who = TOKENS.get(tok)
            if auth and not who:
                raise Err(401, "missing or unknown X-App-Token")
            self.reply(200, fn(who, tok, body, q, *map(unquote, m.groups())))
        except Err as e:
            self.reply(e.args[0], {"detail": e.args[1]})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    log("stub backend on http://127.0.0.1:%d" % port)
    for uid, t in USER_TOKEN.items():
        log("user", uid, USERS[uid]["phone"], "token", t)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
