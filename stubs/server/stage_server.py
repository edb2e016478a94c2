#!/usr/bin/env python3
# Stand-in for the backend server of the Stage app (com.multiplatform.stage), which can't be had
# here. It answers the app's form POSTs (dispatch on the field `num`) the way the app's code reads
# them (see shared/protocol.md), keeps its state in DATA/state.json and serves the media.
#
#   python3 stubs/server/stage_server.py [--port 8080] [--host 127.0.0.1] [--data DIR]
#                                        [--settings FILE] [--base-url http://HOST:PORT]
#
# URL layout:
#   POST <any path>            the API (the app posts to http://127.0.0.1:8080/stage/)
#   GET  /files/media/<name>   catalogue media (stubs/server/media/), with Range support
#   GET  /files/uploads/<name> uploaded avatars and recordings (DATA/uploads/)
#   GET  /push/<user_id>       pending push `message` strings for that user, as a JSON array;
#                              the outbox is emptied (the stand-in cannot reach GCM).
# Codes of this stand-in's own (the app tree names none): 222006 list comments, 222007 add a
# comment, 222008 ranking list.
# Python 3.11 standard library only.
import argparse
import json
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")
TYPES = {".mp3": "audio/mpeg", ".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg",
         ".lmp": "text/plain; charset=utf-8", ".json": "application/json; charset=utf-8"}
TIERS = {"bronze": 1, "silver": 2, "gold": 3}
MUTATING = {"3", "4", "2501", "222003", "12", "40", "13", "15", "16", "17", "18", "1001", "1002",
            "222005", "222007", "1011", "222004", "1395", "31", "1010"}
FALSE = [{"result": "false"}]
TRUE = [{"result": "true"}]

# ---------------------------------------------------------------- JSON out
# The app unwraps objects sent as quoted strings before parsing (protocol §1), so no value may
# start with `{` or end with `}`; `"` and `\` are escaped as JSON has them (the payment and song
# download screens still turn a backslash into a slash, and their replies carry none). Line breaks
# and tabs are written raw, which org.json accepts, and every scalar is sent as text.
CTRL = re.compile(r"[\x00-\x08\x0b-\x1f\x7f]")


def clean(s):
    s = "" if s is None else str(s)
    s = s.replace("\r\n", "\n").replace("\r", "\n")
    s = CTRL.sub("", s)
    if s.startswith("{"):
        s = "(" + s[1:]
    if s.endswith("}"):
        s = s[:-1] + ")"
    return s


def enc(v):
    if isinstance(v, dict):
        return "{" + ",".join(enc(k) + ":" + enc(x) for k, x in v.items()) + "}"
    if isinstance(v, (list, tuple)):
        return "[" + ",".join(enc(x) for x in v) + "]"
    if isinstance(v, bool):
        v = "1" if v else "0"
    return '"' + clean(v).replace("\\", "\\\\").replace('"', '\\"') + '"'


def now_str():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def now_ms():
    return str(int(time.time() * 1000))


def toint(s, default=0):
    try:
        return int(str(s).strip())
    except (TypeError, ValueError):
        return default


def sniff(data):
    """Extension of an uploaded image, or None if it is not a JPEG/PNG."""
    if data[:3] == b"\xff\xd8\xff":
        return ".jpg"
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return ".png"
    return None


# ---------------------------------------------------------------- state
class Store:
    DEFAULT = {"next_user": 1, "next_post": 1000, "next_comment": 1, "next_file": 1,
               "users": {}, "remixes": {}, "likes": {}, "profile_likes": {}, "comments": {},
               "song_downloads": {}, "purchases": {}, "tokens": {}, "chat_pairs": [],
               "messages": [], "tickets": [], "reports": [], "gcm": {}, "outbox": {}}

    def __init__(self, data_dir, settings_file):
        self.dir = data_dir
        self.uploads = os.path.join(data_dir, "uploads")
        os.makedirs(self.uploads, exist_ok=True)
        self.path = os.path.join(data_dir, "state.json")
        self.lock = threading.Lock()
        with open(os.path.join(HERE, "settings.json"), encoding="utf-8") as f:
            self.cfg = json.load(f)
        if settings_file:
            with open(settings_file, encoding="utf-8") as f:
                self.cfg.update(json.load(f))
        with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
            cat = json.load(f)
        self.categories = cat["categories"]
        self.songs = {s["post_id"]: s for s in cat["songs"]}
        self.st = json.loads(json.dumps(self.DEFAULT))
        if os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.st.update(json.load(f))

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.st, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.path)

    def txt(self, key, default=""):
        v = self.cfg.get(key, default)
        return "\n".join(map(str, v)) if isinstance(v, list) else str(v)

    def new_file(self, prefix, ext, data):
        n = self.st["next_file"]
        self.st["next_file"] = n + 1
        name = "%s_%d%s" % (prefix, n, ext)
        with open(os.path.join(self.uploads, name), "wb") as f:
            f.write(data)
        return "uploads/" + name

    def drop_file(self, rel):
        if rel and rel.startswith("uploads/"):
            try:
                os.remove(os.path.join(self.uploads, rel[len("uploads/"):]))
            except OSError:
                pass


# ---------------------------------------------------------------- the API
class Api:
    """One instance per request: `f` is the form (last value of a repeated key wins), `files`
    the multipart file parts, `base` the absolute URL prefix for links."""

    def __init__(self, store, form, files, base):
        self.s, self.st, self.cfg = store, store.st, store.cfg
        self.f, self.files, self.base = form, files, base

    def g(self, key, default=""):
        return self.f.get(key, default)

    def url(self, rel):
        if not rel:
            return ""
        if rel.startswith("http://") or rel.startswith("https://"):
            return rel
        return self.base + "/files/" + rel.replace(" ", "%20")

    def media(self, name):
        return self.url("media/" + name) if name else ""

    def user(self, uid):
        uid = str(uid).strip()
        return self.st["users"].get(uid) if uid not in ("", "0") else None

    def page_size(self):
        return max(1, toint(self.cfg.get("page_size", 10), 10))

    def offset_page(self, items, key=None):
        off = max(0, toint(self.g(key) if key else self.g("id_num", self.g("post_id", "0"))))
        return items[off:off + self.page_size()]

    def cursor_page(self, items):
        """items sorted by post_id descending; a non-zero key returns the ids below it."""
        c = toint(self.g("id_num", self.g("post_id", "0")))
        if c > 0:
            items = [i for i in items if toint(i["post_id"]) < c]
        return items[:self.page_size()]

    # -- derived values
    def avatar(self, u):
        return self.url(u.get("avatar", "")) if u else ""

    def likes(self, pid):
        return self.st["likes"].get(str(pid), {})

    def comments_count(self, pid):
        return sum(1 for c in self.st["comments"].values() if c["post_id"] == str(pid))

    def user_remixes(self, uid):
        return [r for r in self.st["remixes"].values() if r["user_id"] == uid]

    def remix_likes(self, uid):
        return sum(len(self.likes(r["post_id"])) for r in self.user_remixes(uid))

    def score(self, uid):
        # Ranking rule: likes received on the user's recordings + likes on the user's profile.
        return self.remix_likes(uid) + len(self.st["profile_likes"].get(uid, {}))

    def purchased(self, viewer, pid):
        return bool(viewer) and pid in self.st["purchases"].get(viewer["user_id"], [])

    def tier(self, u):
        return int(u.get("tier", 0)) if u else 0

    def post_owner(self, pid):
        r = self.st["remixes"].get(str(pid))
        return r["user_id"] if r else None

    def post_exists(self, pid):
        pid = str(pid).strip()
        return pid in self.s.songs or pid in self.st["remixes"]

    # -- objects
    def song_obj(self, s, viewer):
        pid = s["post_id"]
        vid = viewer["user_id"] if viewer else ""
        return {
            "post_id": pid, "title": s["title"], "content": s["content"],
            "singer_name": s["singer_name"], "category_name": s["category_name"],
            "music_high_link": self.media(s["high"]), "music_low_link": self.media(s["low"]),
            "music_text_link": self.media(s["lyrics"]),
            "music_type_price": s.get("music_type_price", "0"), "music_point": s.get("music_point", "0"),
            "music_purchased": "1" if self.purchased(viewer, pid) else "0",
            "music_download_counter": toint(s.get("music_download_counter", 0))
            + self.st["song_downloads"].get(pid, 0),
            "music_like_counter": len(self.likes(pid)), "comments_count": self.comments_count(pid),
            "image1": self.media(s["image"]), "image2": self.media(s["image"]),
            "thumbnail": self.media(s["thumbnail"]),
            "user_liked": "1" if vid and vid in self.likes(pid) else "0"}

    def remix_obj(self, r, viewer_id):
        author = self.st["users"].get(r["user_id"])
        pid = r["post_id"]
        return {
            "post_id": pid, "post_type": r.get("post_type", "remix"), "title": r["title"],
            "content": r["content"],
            "user_name": author["view_name"] if author and author["view_name"] else r["user_name"],
            "music_orginal_name": r["orig_name"],
            "music_download_counter": r.get("downloads", 0), "music_like_counter": len(self.likes(pid)),
            "user_id": r["user_id"], "date_upload": r["date"], "user_music_link": self.url(r["file"]),
            "category_name": self.s.categories.get(r["category"], r["category"]),
            "comments_count": self.comments_count(pid),
            "image1": self.url(r.get("image1", "")), "image2": self.avatar(author),
            "thumbnail": self.url(r.get("thumbnail", "")),
            "user_liked": "1" if viewer_id and viewer_id in self.likes(pid) else "0",
            "music_type_price": self.tier(author), "post_status": r["status"]}

    def liker_obj(self, uid, date):
        u = self.st["users"].get(uid) or {}
        # status_app is printed through TimeHelper.get_time on the row's date line, so it carries
        # the date of the like.
        return {"user_id": uid, "image_user_app": self.avatar(u), "view_name_app": u.get("view_name", ""),
                "status_app": date, "music_type_price": self.tier(u)}

    # ------------------------------------------------------------ account
    def n1003(self):
        return [{"result": "true", "state": self.s.txt("gate_state", "3"), "version": self.s.txt("gate_version", "1"),
                 "link": self.s.txt("gate_link"), "chat_point": self.s.txt("chat_point", "150"),
                 "message": self.s.txt("gate_message")}]

    def n3(self):  # register (multipart)
        mobile, password = self.g("email").strip(), self.g("password").strip()
        if not mobile or not password:
            return [{"result": "false", "error": "mobile and password are needed"}]
        if any(u["mobile"] == mobile for u in self.st["users"].values()):
            return [{"result": "false", "error": "user exists"}]
        uid = str(self.st["next_user"])
        self.st["next_user"] += 1
        u = {"user_id": uid, "mobile": mobile, "password": password, "avatar": "", "tier": 0,
             "points": toint(self.cfg.get("start_points", 0)), "mm_unlocked": False,
             "status": "", "created": now_str()}
        for k in ("first_name", "view_name", "last_name", "province", "city", "gender", "birthday"):
            u[k] = clean(self.g(k)).strip()
        for k, d in (("province", "-1"), ("city", "-1")):
            u[k] = u[k] or d
        self.st["users"][uid] = u
        data = self.files.get("image", ("", b""))[1]
        if data:
            ext = sniff(data)
            if not ext:
                return [{"result": "false", "error": "image upload failed", "user_id": uid}]
            u["avatar"] = self.s.new_file("avatar_" + uid, ext, data)
        return [{"result": "true", "user_id": uid, "image_link": self.avatar(u)}]

    def n2(self):  # login
        mobile, password = self.g("email").strip(), self.g("password").strip()
        u = next((u for u in self.st["users"].values()
                  if u["mobile"] == mobile and u["password"] == password), None)
        if not mobile or not u:
            return [{"result": "false"}]
        uid = u["user_id"]
        return [{"result": "true", "user_id": uid, "image_user_app": self.avatar(u),
                 "music_type_price": self.tier(u), "first_name_app": u["first_name"],
                 "view_name_app": u["view_name"], "status_app": u["status"], "birthday_app": u["birthday"],
                 "province_app": u["province"], "city_app": u["city"], "gender_app": u["gender"],
                 "singer_counter_app": len(self.user_remixes(uid)),
                 "profile_like_app": len(self.st["profile_likes"].get(uid, {})),
                 "singer_like_app": self.remix_likes(uid)}]

    def n4(self):  # update profile (multipart)
        u = self.user(self.g("user_id"))
        if not u:
            return [{"result": "false", "error": "no such user", "image_link": ""}]
        for k in ("first_name", "view_name", "status", "province", "city", "gender", "birthday"):
            if k in self.f:
                u[k] = clean(self.g(k)).strip()
        if self.g("password").strip():  # a blank password keeps the old one
            u["password"] = self.g("password").strip()
        if self.g("delete_img").strip() == "1":
            self.s.drop_file(u["avatar"])
            u["avatar"] = ""
        data = self.files.get("image", ("", b""))[1]
        if data:
            ext = sniff(data)
            if not ext:
                return [{"result": "false", "error": "image upload failed", "image_link": self.avatar(u)}]
            self.s.drop_file(u["avatar"])
            u["avatar"] = self.s.new_file("avatar_" + u["user_id"], ext, data)
        return [{"result": "true", "image_link": self.avatar(u)}]

    def n1(self):  # page by post_id: 51 = rules
        if self.g("post_id").strip() == "51":
            return [{"result": "true", "content": self.s.txt("rules_content")}]
        return FALSE

    # ------------------------------------------------------------ songs
    def song_list(self):
        num, viewer = self.g("num"), self.user(self.g("user_id"))
        ordered = sorted(self.s.songs.values(), key=lambda s: -toint(s["post_id"]))
        songs = ordered
        if num in ("25", "26", "27"):
            songs = [s for s in songs if num in s.get("filters", [])]
        title = self.g("title").strip().lower()
        if title:  # 22 searches; a kept search text also narrows 19/25/26/27
            songs = [s for s in songs if title in s["title"].lower()]
        page = self.cursor_page(songs) if num == "19" else self.offset_page(songs)
        slider = [s for s in ordered if str(s.get("slider", "0")) == "1"]
        return [{"result": "true", "posts": [self.song_obj(s, viewer) for s in page],
                 "slider": [self.song_obj(s, viewer) for s in slider],
                 "flag": self.s.txt("song_flag", "1"), "banner": self.media(self.s.txt("song_banner")),
                 "banner_url": self.s.txt("song_banner_url"), "music_type_price": self.tier(viewer)}]

    n19 = n22 = n25 = n26 = n27 = song_list

    def n2501(self):  # may this user sing (download) the song?
        song, viewer = self.s.songs.get(self.g("post_id").strip()), self.user(self.g("user_id"))
        if not song:
            return FALSE
        pid, price, need = song["post_id"], toint(song.get("music_point", "0")), toint(song.get("music_type_price", "0"))
        ok = price <= 0 or self.purchased(viewer, pid) or (viewer and need > 0 and self.tier(viewer) >= need)
        if not ok and viewer and viewer["points"] >= price:
            viewer["points"] -= price
            self.st["purchases"].setdefault(viewer["user_id"], []).append(pid)
            ok = True
        if not ok:
            return FALSE
        self.st["song_downloads"][pid] = self.st["song_downloads"].get(pid, 0) + 1
        return TRUE

    def n41(self):
        return [dict({"result": "true"}, **{"opt%d" % i: self.s.txt("opt%d" % i, "0") for i in range(1, 11)})]

    # ------------------------------------------------------------ make-music (object answers)
    def n222002(self):
        u = self.user(self.g("user_id"))
        return {"result": "true", "title": self.s.txt("make_music_title"), "content": self.s.txt("make_music_content"),
                "is_allow": "1" if u and u.get("mm_unlocked") else "0"}

    def n222003(self):
        u = self.user(self.g("user_id"))
        price = toint(self.cfg.get("make_music_price", 300))
        if not u:
            return {"result": "false"}
        if not u.get("mm_unlocked"):
            if u["points"] < price:
                return {"result": "false"}
            u["points"] -= price
            u["mm_unlocked"] = True
        return {"result": "true"}

    # ------------------------------------------------------------ likes, counters
    def n12(self):
        pid, u = self.g("post_id").strip(), self.user(self.g("user_id"))
        if not u or not self.post_exists(pid):
            return FALSE
        self.st["likes"].setdefault(pid, {}).setdefault(u["user_id"], now_str())
        return TRUE

    def n40(self):
        pid, u = self.g("post_id").strip(), self.user(self.g("user_id"))
        if not u or not self.post_exists(pid):
            return FALSE
        self.st["likes"].get(pid, {}).pop(u["user_id"], None)
        return TRUE

    def n13(self):
        pid = self.g("post_id").strip()
        r = self.st["remixes"].get(pid)
        if r:
            r["downloads"] = r.get("downloads", 0) + 1
        elif pid in self.s.songs:
            self.st["song_downloads"][pid] = self.st["song_downloads"].get(pid, 0) + 1
        return TRUE

    # ------------------------------------------------------------ remixes
    def remix_list(self):
        num, vid = self.g("num"), self.g("user_id").strip()
        items = sorted((r for r in self.st["remixes"].values() if "draft" not in r["status"]),
                       key=lambda r: -toint(r["post_id"]))
        cat = {"34": "2", "35": "3", "36": "4"}.get(num)
        if cat:
            items = [r for r in items if r["category"] == cat]
        if num == "222001":  # top list: most liked first
            items.sort(key=lambda r: (-len(self.likes(r["post_id"])), -toint(r["post_id"])))
        page = self.cursor_page(items) if num == "14" else self.offset_page(items)
        return [{"result": "true", "posts": [self.remix_obj(r, vid) for r in page]}]

    n14 = n34 = n35 = n36 = n222001 = remix_list

    def own_remix(self):
        r = self.st["remixes"].get(self.g("post_id").strip())
        uid = self.g("user_id").strip()
        return r if r and uid and r["user_id"] == uid else None

    def n16(self):  # edit own description
        r, content = self.own_remix(), clean(self.g("content")).strip()
        if not r or not content:
            return FALSE
        r["content"] = content
        return TRUE

    def n17(self):  # delete own remix
        r = self.own_remix()
        if not r:
            return FALSE
        pid = r["post_id"]
        del self.st["remixes"][pid]
        self.st["likes"].pop(pid, None)
        self.st["comments"] = {k: c for k, c in self.st["comments"].items() if c["post_id"] != pid}
        self.s.drop_file(r["file"])
        return TRUE

    def n18(self):  # report
        pid, content = self.g("post_id").strip(), clean(self.g("content")).strip()
        if not self.post_exists(pid) or not content:
            return FALSE
        self.st["reports"].append({"post_id": pid, "user_id": self.g("user_id").strip(),
                                   "title": clean(self.g("title")), "content": content, "date": now_str()})
        return TRUE

    def n15(self):  # publish a recording (multipart; music_file is an MP3 named profile_image.jpg)
        u = self.user(self.g("user_id"))
        content = clean(self.g("content")).strip()
        data = self.files.get("music_file", ("", b""))[1]
        if not u or not content or not data:
            return FALSE
        limit, today = toint(self.cfg.get("daily_upload_limit", 0)), time.strftime("%Y-%m-%d")
        if limit > 0 and sum(1 for r in self.user_remixes(u["user_id"]) if r["date"][:10] == today) >= limit:
            return [{"result": "false", "error": "daily upload limit reached"}]
        orig_id = self.g("music_orginal_id").strip()
        song = self.s.songs.get(orig_id)
        name = clean(self.g("music_orginal_name")).strip() or (song["title"] if song else "") or "Untitled"
        pid = str(self.st["next_post"])
        self.st["next_post"] += 1
        self.st["remixes"][pid] = {
            "post_id": pid, "user_id": u["user_id"], "post_type": "remix",
            "user_name": clean(self.g("user_name")).strip() or u["view_name"],
            "orig_id": orig_id, "orig_name": name, "singer": clean(self.g("music_singer_name")).strip(),
            "category": clean(self.g("post_category")).strip(), "title": name, "content": content,
            "status": self.s.txt("upload_status", "publish"), "date": now_str(), "downloads": 0,
            "image1": "media/" + song["image"] if song else "",
            "thumbnail": "media/" + song["thumbnail"] if song else "",
            "file": self.s.new_file("remix_" + pid, ".mp3", data)}
        return [{"result": "true", "post_id": pid}]

    # ------------------------------------------------------------ profiles
    def n7(self):
        owner, vid = self.user(self.g("user_id")), self.g("user_id_cr").strip()
        if not owner:
            return FALSE
        oid = owner["user_id"]
        posts = sorted((r for r in self.user_remixes(oid) if vid == oid or "draft" not in r["status"]),
                       key=lambda r: -toint(r["post_id"]))
        plikes = self.st["profile_likes"].get(oid, {})
        return [{"result": "true", "music_type_price": self.tier(owner), "profile_like_app": len(plikes),
                 "status_app": owner["status"], "view_name_app": owner["view_name"],
                 "image_user_app": self.avatar(owner), "user_liked_profile": "1" if vid in plikes else "0",
                 "birthday_app": owner["birthday"], "gender_app": owner["gender"],
                 "first_name_app": owner["first_name"],
                 "singer": [self.remix_obj(r, vid) for r in self.offset_page(posts)]}]

    def profile_like(self, on):
        owner, liker = self.user(self.g("user_id")), self.user(self.g("user_id_cr"))
        if not owner or not liker or owner is liker:
            return FALSE
        likes = self.st["profile_likes"].setdefault(owner["user_id"], {})
        if on:
            likes.setdefault(liker["user_id"], now_str())
        else:
            likes.pop(liker["user_id"], None)
        return TRUE

    def n1001(self):
        return self.profile_like(True)

    def n1002(self):
        return self.profile_like(False)

    def likers(self, likes):
        rows = sorted(likes.items(), key=lambda kv: kv[1], reverse=True)
        return [{"result": "true", "users": [self.liker_obj(uid, d) for uid, d in self.offset_page(rows, "id_num")]}]

    def n8(self):
        pid = self.g("post_id").strip()
        return self.likers(self.likes(pid)) if self.post_exists(pid) else FALSE

    def n800(self):
        owner = self.user(self.g("user_id"))
        return self.likers(self.st["profile_likes"].get(owner["user_id"], {})) if owner else FALSE

    # ------------------------------------------------------------ comments
    def n222006(self):  # list comments of post_id, oldest first, offset id_num (stand-in's own)
        pid = self.g("post_id").strip()
        if not self.post_exists(pid):
            return FALSE
        rows = sorted((c for c in self.st["comments"].values() if c["post_id"] == pid), key=lambda c: toint(c["id"]))
        out = []
        for c in self.offset_page(rows, "id_num"):
            a = self.st["users"].get(c["user_id"]) or {}
            out.append({"id": c["id"], "comment_author_id": c["user_id"], "comment_author_name": a.get("view_name", ""),
                        "comment_author_image": self.avatar(a), "comment_content": c["content"],
                        "comment_date": c["date"], "level": self.tier(a)})
        return [{"result": "true", "comments": out}]

    def n222007(self):  # add a comment (stand-in's own)
        pid, u, content = self.g("post_id").strip(), self.user(self.g("user_id")), clean(self.g("content")).strip()
        if not u or not content or not self.post_exists(pid):
            return FALSE
        cid = str(self.st["next_comment"])
        self.st["next_comment"] += 1
        self.st["comments"][cid] = {"id": cid, "post_id": pid, "user_id": u["user_id"], "content": content,
                                    "date": now_str()}
        return [{"result": "true", "id": cid}]

    def n222005(self):  # delete a comment: its author or the post's owner
        c = self.st["comments"].get(self.g("comment_id").strip())
        uid, pid = self.g("user_id").strip(), self.g("post_id").strip()
        if not c or not uid or uid == "0" or (pid and pid != c["post_id"]):
            return FALSE
        if uid not in (c["user_id"], self.post_owner(c["post_id"])):
            return FALSE
        del self.st["comments"][c["id"]]
        return TRUE

    # ------------------------------------------------------------ ranking (stand-in's own)
    def n222008(self):
        # score = likes received on the user's recordings + likes on the user's profile;
        # level = place in the ranking (1 = first), level2 = tier (drives the badge).
        ranked = sorted(self.st["users"].values(), key=lambda u: (-self.score(u["user_id"]), toint(u["user_id"])))
        place = {u["user_id"]: i + 1 for i, u in enumerate(ranked)}

        def row(u):
            return {"id": u["user_id"], "image": self.avatar(u), "name": u["view_name"], "score": self.score(u["user_id"]),
                    "status": u["status"], "level": place[u["user_id"]], "level2": self.tier(u)}
        me = self.user(self.g("user_id"))
        first = row(me) if me else {"id": "0", "image": "", "name": "", "score": "0", "status": "", "level": "0",
                                    "level2": "0"}
        return [{"result": "true", "users": [first] + [row(u) for u in ranked[:toint(self.cfg.get("rank_size", 20))]]}]

    # ------------------------------------------------------------ chat (object answers)
    def pair(self, a, b):
        return ":".join(sorted([a, b], key=toint))

    def chat_parties(self):
        s, r = self.user(self.g("user_id")), self.user(self.g("notification_user_id"))
        return (s, r) if s and r and s is not r else (None, None)

    def chat_answer(self, r):
        return {"result": "true", "date": now_ms(), "conversation_image": self.avatar(r),
                "conversation_name": r["view_name"] or r["first_name"]}

    def n1011(self):  # send; only within a conversation opened (paid) by either side
        s, r = self.chat_parties()
        text = clean(self.g("message")).strip()
        if not s or not text or self.pair(s["user_id"], r["user_id"]) not in self.st["chat_pairs"]:
            return {"result": "false"}
        ans = self.chat_answer(r)
        self.st["messages"].append({"from": s["user_id"], "to": r["user_id"], "message": text, "date": ans["date"]})
        push = {"type": "chat", "user_id": s["user_id"], "name": s["view_name"] or s["first_name"],
                "image": self.avatar(s), "date": ans["date"], "message": text}
        self.st["outbox"].setdefault(r["user_id"], []).append(enc(push))
        return ans

    def n222004(self):  # pay chat_point to open a conversation (idempotent per pair)
        s, r = self.chat_parties()
        if not s:
            return {"result": "false"}
        key = self.pair(s["user_id"], r["user_id"])
        if key not in self.st["chat_pairs"]:
            price = toint(self.cfg.get("chat_point", 150))
            if s["points"] < price:
                return {"result": "false"}
            s["points"] -= price
            self.st["chat_pairs"].append(key)
        return self.chat_answer(r)

    # ------------------------------------------------------------ payment
    def n1396(self):
        u = self.user(self.g("user_id"))
        posts = [{"title": self.s.txt("tier_%s_title" % t), "content": self.s.txt("tier_%s_content" % t),
                  "price": self.s.txt("tier_%s_price" % t), "link_banner": self.media(self.s.txt("tier_banner"))}
                 for t in ("bronze", "silver", "gold")]
        return [{"result": "true", "music_type_price": self.tier(u), "posts": posts}]

    def n1395(self):
        u, token = self.user(self.g("user_id")), self.g("purchase_token").strip()
        product = self.g("product_id").strip().lower()
        if not u or not token or product not in TIERS:
            return FALSE
        old = self.st["tokens"].get(token)
        if old:  # a retry of a recorded token
            return TRUE if old["user_id"] == u["user_id"] else FALSE
        self.st["tokens"][token] = {"user_id": u["user_id"], "product_id": product, "date": now_str()}
        u["tier"] = max(self.tier(u), TIERS[product])
        u["points"] += toint(self.cfg.get("purchase_points_" + product, 0))
        return TRUE

    # ------------------------------------------------------------ support, pages, push
    def n31(self):
        content = clean(self.g("content")).strip()
        if len(content) < 30:
            return FALSE
        self.st["tickets"].append({k: clean(self.g(k)).strip() for k in ("title", "user_id", "email", "view_name",
                                                                          "device_info")} | {"content": content,
                                                                                             "date": now_str()})
        return TRUE

    def n32(self):
        return [{"result": "true", "posts": [{"title": "\n".join(q["title"]) if isinstance(q["title"], list) else q["title"],
                                              "content": "\n".join(q["content"]) if isinstance(q["content"], list)
                                              else q["content"]} for q in self.cfg.get("faq", [])]}]

    def n1010(self):
        token = self.g("token").strip()
        if token:
            self.st["gcm"][token] = self.g("user_id").strip()
        return TRUE


# ---------------------------------------------------------------- HTTP
def parse_multipart(body, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    fields, files = {}, {}
    if not m:
        return fields, files
    for part in body.split(b"--" + m.group(1).encode("latin-1"))[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        head = head.decode("utf-8", "replace")
        name = re.search(r'(?<![\w])name="([^"]*)"', head)
        if not name:
            continue
        fn = re.search(r'filename="([^"]*)"', head)
        if fn:
            files[name.group(1)] = (fn.group(1), data)
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    store = None
    base_url = None
    server_version = "StageStandIn/1.0"

    def log_message(self, *args):
        pass

    def base(self):
        return self.base_url or "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def send(self, code, body, ctype, extra=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        body, ctype = self.read_body(), self.headers.get("Content-Type", "")
        if ctype.lower().startswith("multipart/"):
            form, files = parse_multipart(body, ctype)
        else:
            form, files = dict(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True)), {}
        num = form.get("num", "").strip()
        form["num"] = num
        st = self.store
        with st.lock:
            fn = getattr(Api, "n" + num, None) if num.isdigit() else None
            try:
                out = fn(Api(st, form, files, self.base())) if fn else FALSE
            except Exception as e:  # a bad request must still get JSON the app can read
                out = [{"result": "false", "error": clean(type(e).__name__)}]
            if fn and num in MUTATING:
                st.save()
        self.send(200, enc(out).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        if path.startswith("/push/"):
            uid = path[len("/push/"):].strip("/")
            with self.store.lock:
                box = self.store.st["outbox"]
                msgs = list(box.get(uid, [])) if self.command == "HEAD" else box.pop(uid, [])
                if msgs and self.command != "HEAD":
                    self.store.save()
            return self.send(200, json.dumps(msgs, ensure_ascii=False).encode("utf-8"),
                             "application/json; charset=utf-8")
        if path.startswith("/files/media/"):
            root, rel = MEDIA, path[len("/files/media/"):]
        elif path.startswith("/files/uploads/"):
            root, rel = self.store.uploads, path[len("/files/uploads/"):]
        else:
            return self.send(404, b"not found", "text/plain")
        full = os.path.realpath(os.path.join(root, rel))
        if not full.startswith(os.path.realpath(root) + os.sep) or not os.path.isfile(full):
            return self.send(404, b"not found", "text/plain")
        self.serve_file(full)

    do_HEAD = do_GET

    def serve_file(self, full):
        ctype = TYPES.get(os.path.splitext(full)[1].lower(), "application/octet-stream")
        size = os.path.getsize(full)
        with open(full, "rb") as f:
            data = f.read()
        rng = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", "").strip())
        if not rng or (rng.group(1) == "" and rng.group(2) == ""):
            return self.send(200, data, ctype, [("Accept-Ranges", "bytes")])
        if rng.group(1) == "":
            start, end = max(0, size - int(rng.group(2))), size - 1
        else:
            start = int(rng.group(1))
            end = min(int(rng.group(2)), size - 1) if rng.group(2) else size - 1
        if start >= size or start > end:
            return self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % size)])
        self.send(206, data[start:end + 1], ctype,
                  [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, size))])


def main():
    ap = argparse.ArgumentParser(description="Stand-in backend for the Stage app.")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--data", default=os.path.join(HERE, "data"))
    ap.add_argument("--settings", default=None, help="JSON file whose keys overlay settings.json")
    ap.add_argument("--base-url", default=None, help="prefix for file links (default: from the Host header)")
    a = ap.parse_args()
    Handler.store = Store(a.data, a.settings)
    Handler.base_url = a.base_url.rstrip("/") if a.base_url else None
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    print("Stage stand-in server on http://%s:%d/" % (a.host, srv.server_address[1]), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
