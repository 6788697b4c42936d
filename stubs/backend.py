#!/usr/bin/env python3
"""Stand-in for the campus backend (BuildConfig.BACKEND_BASE), which can't be had here.

Serves, on 127.0.0.1, what the app calls, computed for the current time from the users and
subscriptions in backend-data.json:
  GET  /widget         the widget payload for "Authorization: Bearer <calendar token>"; ETag from
                       the body, 304 when If-None-Match matches, 401 {"ok":false,...} for an unknown token
  POST /auth/google    {"id_token": ...}: an unsigned Google ID token whose aud is the app's web
                       client id is exchanged for the calendar token and name of the user with its email
  GET  /img/<name>.png a small picture for a reminder
Usage: python3 stubs/backend.py [port]   (port 0 picks a free one; the first line printed names it)"""
import base64, datetime as dt, hashlib, json, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "backend-data.json")))
DAYS = ["Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"]


def at(day, hhmm, tz):
    return dt.datetime.combine(day, dt.time.fromisoformat(hhmm), tzinfo=tz)


def iso(moment):
    return moment.isoformat(timespec="seconds")


def laundry_day(laundry, now):
    """Next laundry date (today until its time passes), moved past holidays."""
    today = now.date()
    day = today + dt.timedelta(days=(DAYS.index(laundry["day"]) - today.weekday()) % 7)
    if day == today and at(day, laundry["time"], now.tzinfo) <= now:
        day += dt.timedelta(days=7)
    shifted = False
    while day.isoformat() in DATA["holidays"]:
        day, shifted = day + dt.timedelta(days=1), True
    return day, shifted


def timetable(user, now):
    table = user.get("timetable")
    if table is None:
        return None
    today, hm = now.date(), now.strftime("%H:%M")

    def slots(day):
        out = [dict({"start": "", "section": None, "faculty": "", "is_event": False}, **s)
               for s in table.get(DAYS[day.weekday()], [])]
        return sorted(out, key=lambda s: s["start"])

    today_slots, tomorrow_slots = slots(today), slots(today + dt.timedelta(days=1))
    classes = [s for s in today_slots if not s["is_event"]]
    left = [s for s in classes if s["start"] >= hm]
    later = [s for s in tomorrow_slots if not s["is_event"]]
    nxt = dict(left[0], today=True) if left else dict(later[0], today=False) if later else None
    return {
        "today_count": len(classes),
        "today_line": " · ".join(s["course"].split(" ")[0] for s in classes),
        "next": nxt and {k: nxt[k] for k in ("start", "course", "section", "today")},
        "today": today_slots,
        "tomorrow": tomorrow_slots,
    }


def payload(user, now, host):
    today, hm = now.date(), now.strftime("%H:%M")
    meals = sorted(user.get("meals", []), key=lambda m: m["time"])
    left = [m for m in meals if m["time"] > hm]
    summary = {"subscribed": bool(meals) + bool(user.get("laundry")) + (user.get("timetable") is not None),
               "today_meals": [{"title": m["title"], "time": m["time"]} for m in left]}
    nxt = None
    if meals:
        nxt = (left[0], today) if left else (meals[0], today + dt.timedelta(days=1))
        summary.update(next_meal_title=nxt[0]["title"], next_meal_time=nxt[0]["time"],
                       next_meal_body=nxt[0]["body"], next_meal_today=nxt[1] == today)

    lead = dt.timedelta(minutes=DATA["remind_minutes_before"])
    link = DATA["site"] + "/mycampus.php"
    upcoming = []

    def remind(slot_id, when, title, body, image, label, category):
        notify = when - lead
        if now <= notify <= now + dt.timedelta(hours=24):
            upcoming.append({"slot_id": slot_id, "date": when.date().isoformat(), "when": iso(when),
                             "notify_when": iso(notify), "title": title, "body": body, "link_url": link,
                             "image_url": "http://%s/img/%s.png" % (host, image) if image else "",
                             "schedule_label": label, "category": category})

    for day in (today, today + dt.timedelta(days=1)):
        for i, m in enumerate(meals):
            remind(i + 1, at(day, m["time"], now.tzinfo), "%s at %s" % (m["title"], m["time"]), m["body"],
                   m.get("image"), "%s · %s" % (user["mess"], m["title"]), "mess")

    laundry = user.get("laundry")
    if laundry:
        day, shifted = laundry_day(laundry, now)
        summary.update(laundry_title=laundry["place"], laundry_body=laundry["note"],
                       laundry_date=day.isoformat(), laundry_time=laundry["time"],
                       days_to_laundry=(day - today).days, laundry_shifted=shifted)
        remind(100, at(day, laundry["time"], now.tzinfo), "Laundry day", laundry["note"], None,
               laundry["place"], "laundry")

    return {
        "ok": True,
        "user": {"name": user["name"]},
        "unread_notifications": user.get("unread", 0),
        "summary": summary,
        "next": {"meal": {"date": nxt[1].isoformat(), "body": nxt[0]["body"]}} if nxt else {},
        "timetable": timetable(user, now),
        "upcoming": sorted(upcoming, key=lambda u: u["notify_when"]),
        "perk": user.get("perk"),
    }


def google_claims(id_token):
    parts = id_token.split(".")
    if len(parts) != 3:
        raise ValueError("not a JWT")
    claims = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    if claims.get("aud") != DATA["google_client_id"]:
        raise ValueError("token is for another client")
    if claims.get("iss") not in ("https://accounts.google.com", "accounts.google.com"):
        raise ValueError("token not issued by Google")
    if claims.get("exp", 0) < dt.datetime.now().timestamp():
        raise ValueError("token expired")
    return claims


def png(name):
    """A 64x64 picture in one colour, picked from the name."""
    rgb = hashlib.sha1(name.encode()).digest()[:3]
    raw = b"".join(b"\0" + rgb * 64 for _ in range(64))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind="application/json", etag=None):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        if etag:
            self.send_header("ETag", etag)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.startswith("/img/") and self.path.endswith(".png"):
            return self.reply(200, png(self.path[5:-4]), "image/png")
        if self.path != "/widget":
            return self.reply(404, {"ok": False, "err": "no such path"})
        token = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
        user = next((u for u in DATA["users"] if u["token"] == token), None)
        if user is None:
            return self.reply(401, {"ok": False, "err": "unknown token: sign in again"})
        body = json.dumps(payload(user, dt.datetime.now().astimezone(), self.headers.get("Host"))).encode()
        etag = '"%s"' % hashlib.sha1(body).hexdigest()[:16]
        if self.headers.get("If-None-Match") == etag:
            self.send_response(304)
            self.send_header("ETag", etag)
            return self.end_headers()
        self.reply(200, body, etag=etag)

    def do_POST(self):
        if self.path != "/auth/google":
            return self.reply(404, {"ok": False, "err": "no such path"})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            claims = google_claims(request["id_token"])
        except (ValueError, KeyError, TypeError) as e:
            return self.reply(400, {"ok": False, "err": "bad ID token: %s" % e})
        user = next((u for u in DATA["users"] if u["email"] == claims.get("email")), None)
        if user is None:
            return self.reply(403, {"ok": False, "err": "no campus account for %s" % claims.get("email")})
        self.reply(200, {"ok": True, "token": user["token"], "name": user["name"]})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8377), Handler)
    print("backend stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
