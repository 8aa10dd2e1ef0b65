#!/usr/bin/env python3
"""Stand-in for the app's backend (ServerRequest.SERVER_HOST), written from the app's requests.

It answers every call the app makes through ServerRequest from the data files
in data/, computing each answer from the request. Python 3 standard library only.

    python3 stubs/backend/server.py --port 8765 [--subscriptions FILE] [--quiet] [--exit-with-parent]

--port 0 picks a free port. The first stdout line is "listening on http://127.0.0.1:PORT".
Accounts are kept in memory and error reports counted. The subscription check (disp=getaccountstatus)
answers "no active subscription" unless the account's e-mail is a line of the --subscriptions
file, which is read on each subscription check.
"""
import argparse
import datetime
import json
import math
import os
import re
import string
import struct
import threading
import time
import unicodedata
import zlib
from email.utils import parsedate_to_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit
from xml.sax.saxutils import escape

RADIUS_MILES = 50
LATEST_NEWS_COUNT = 20
MAX_PER_PAGE = 5  # the stand-in's page size cap (the app asks for 100), so paging shows with a small data set
FILTER_KEY = re.compile(r"^filters\[(.+)\]$")
EMAIL = re.compile(r"^[^@\s,]+@[^@\s,]+\.[^@\s,]+$")
TAGS = re.compile(r"<[^>]+>")


class Backend:
    """Data loaded from the data directory plus the in-memory accounts and report count."""

    def __init__(self, data_dir, subscriptions):
        def load(name):
            with open(os.path.join(data_dir, name), encoding="utf-8") as f:
                return json.load(f) if name.endswith(".json") else f.read()
        self.gears = load("gears.json")
        self.manufacturers = load("manufacturers.json")
        self.products = load("products.json")
        self.orgs = load("organizations.json")
        self.news = load("news.json")
        self.glossary = load("glossary.json")
        self.report_types = load("reporttypes.json")
        self.accounts = load("accounts.json")
        self.version = load("version.json")
        self.ads = load("adconfig.json")
        self.contacts = load("contactinformation.xml")
        self.ad_page = string.Template(load("advertisement.html"))
        self.subscriptions = subscriptions
        self.report_count = 0
        self.lock = threading.Lock()
        self.gear_by_key = {g["key"]: g for g in self.gears}
        self.maker_by_id = {m["id"]: m for m in self.manufacturers}
        # Location filter ids, the same for every dealer type: countries 1.., states 10.., cities 100..
        self.place_ids = {}
        for field, base in (("country", 1), ("state", 10), ("city", 100)):
            for i, name in enumerate(sorted({o["address"][field] for o in self.orgs})):
                self.place_ids[(field, name)] = base + i

    # ---- accounts -------------------------------------------------------------------------
    def account(self, username):
        for name in {username, username.replace(" ", "+")}:
            for acc in self.accounts:
                if acc["email"].lower() == name.lower():
                    return acc
        return None

    @staticmethod
    def password_ok(acc, password):
        return acc["password"] in (password, password.replace(" ", "+"))

    def subscribed(self, acc):
        path = self.subscriptions
        if not path or not os.path.isfile(path):
            return False
        with open(path, encoding="utf-8") as f:
            names = {line.strip().lower() for line in f if line.strip()}
        return acc["email"].lower() in names

    # ---- products -------------------------------------------------------------------------
    def product(self, pid):
        return next((p for p in self.products if str(p["id"]) == pid), None)

    def carriers(self, prod, types):
        """Dealers of the given types that carry the product's manufacturer in its gear type."""
        flag = "wheretorent" if types == ("rental",) else "wheretobuy"
        if not prod or not prod[flag]:
            return []
        return [o for o in self.orgs if o["type"] in types and prod["manufacturer"] in o["productlines"]
                and prod["gear"] in o["producttypes"]]

    def product_json(self, p, detail=False, gear=False):
        maker = self.maker_by_id[p["manufacturer"]]
        out = {"id": p["id"], "model": p["model"], "image": p["image"],
               "description": p["description"] if detail else plain(p["description"]),
               "manufacturer": {"id": maker["id"], "name": maker["name"]},
               "product_type": p["gear"], "is_active": p["is_active"], "is_obsolete": p["is_obsolete"]}
        if gear:
            g = self.gear_by_key.get(p["gear"])
            out["gear"] = {"key": g["key"], "label": g["label"], "icon": g["icon"]} if g else None
        if detail:
            out["manufacturer"]["website"] = maker["website"]
            out.update(code=p["code"], manual=p["manual"], media=p["media"],
                       haswheretobuy=bool(self.carriers(p, ("reseller", "integrator"))),
                       haswheretorent=bool(self.carriers(p, ("rental",))),
                       specifications=p["specifications"])
        return out

    def product_matches(self, p, keyword, filters):
        maker = self.maker_by_id[p["manufacturer"]]
        if not text_match(keyword, p["model"], p["code"], maker["name"], plain(p["description"])):
            return False
        for key, ids in filters.items():
            if key == "manufacturer" and ids and str(p["manufacturer"]) not in ids:
                return False
            if key == "category" and ids:
                tree = self.gear_by_key.get(p["gear"], {}).get("categories", [])
                if not category_match(tree, p["category"], ids):
                    return False
        return True

    def product_filters(self, gear_key):
        gear = self.gear_by_key.get(gear_key)
        if not gear:
            return []
        prods = [p for p in self.products if p["gear"] == gear_key]
        makers = sorted({p["manufacturer"] for p in prods}, key=lambda m: self.maker_by_id[m]["name"])

        def value(node):
            ids = below(node)
            by = sorted({str(p["manufacturer"]) for p in prods if p["category"] in ids}, key=int)
            more = [value(c) for c in node.get("more") or []]
            return {"id": node["id"], "name": node["name"],
                    "for": [{"key": "manufacturer", "data": by}], "more": more or None}
        return [filter_json("manufacturer", "Manufacturer",
                            [fv(m, self.maker_by_id[m]["name"]) for m in makers]),
                filter_json("category", "Category", [value(c) for c in gear["categories"]],
                            depends=["manufacturer"])]

    # ---- organisations --------------------------------------------------------------------
    def dealers(self, org_type):
        return [o for o in self.orgs if not org_type or o["type"] == org_type]

    def maker_types(self, mid):
        return sorted({p["gear"] for p in self.products if p["manufacturer"] == mid})

    def org_json(self, o, distance=None):
        types = o["producttypes"] if "type" in o else self.maker_types(o["id"])
        out = {"id": o["id"], "name": o["name"], "shortname": o["shortname"], "image": o["image"],
               "website": o["website"], "producttypes": types, "address": o["address"]}
        if distance is not None:
            out["distance"] = round(distance, 1)
        return out

    def org_detail_json(self, o):
        out = self.org_json(o)
        out.update(description=o["description"], phonenumber=o["phonenumber"], social=o["social"],
                   medialinks=o["medialinks"],
                   productlines=[self.org_json(self.maker_by_id[m]) for m in o["productlines"]])
        return out

    def org_result(self, orgs, p):
        """The where-to / dealer search answer: a nearby block only when a location came."""
        here = location(p)
        if not here:
            return {"organizations": [self.org_json(o) for o in sorted(orgs, key=lambda o: o["name"])]}
        dist = sorted(((miles(here, (o["lat"], o["lng"])), o) for o in orgs), key=lambda d: d[0])
        return {"nearby": {"radius": RADIUS_MILES,
                           "organizations": [self.org_json(o, d) for d, o in dist if d <= RADIUS_MILES]},
                "organizations": [self.org_json(o, d) for d, o in dist if d > RADIUS_MILES]}

    def org_matches(self, o, keyword, filters):
        a = o["address"]
        if not text_match(keyword, o["name"], o["shortname"], a["city"], a["state"], a["country"]):
            return False
        for key, values in filters.items():
            field = {"countries": "country", "state": "state", "city": "city"}.get(key)
            if field and values and a[field].lower() not in [v.lower() for v in values]:
                return False
            if key == "manufacturer" and values and not {str(m) for m in o["productlines"]} & set(values):
                return False
        return True

    def org_filters(self, org_type):
        orgs = self.dealers(org_type)

        def places(field, parent_key=None, parent_field=None):
            values = []
            for name in sorted({o["address"][field] for o in orgs}):
                value = fv(self.place_ids[(field, name)], name)
                if parent_key:
                    parents = {self.place_ids[(parent_field, o["address"][parent_field])]
                               for o in orgs if o["address"][field] == name}
                    value["for"] = [{"key": parent_key, "data": [str(i) for i in sorted(parents)]}]
                values.append(value)
            return values
        makers = sorted({m for o in orgs for m in o["productlines"]}, key=lambda m: self.maker_by_id[m]["name"])
        return [filter_json("countries", "Country", places("country"), returntype="name"),
                filter_json("state", "State/Province", places("state", "countries", "country"),
                            returntype="name", depends=["countries"]),
                filter_json("city", "City", places("city", "state", "state"),
                            returntype="name", depends=["state"]),
                filter_json("manufacturer", "Product line",
                            [fv(m, self.maker_by_id[m]["name"]) for m in makers])]

    def locations(self, org_type):
        orgs = self.dealers(org_type)
        tree = []
        for country in sorted({o["address"]["country"] for o in orgs}):
            in_c = [o["address"] for o in orgs if o["address"]["country"] == country]
            states = [{"statesName": s, "cities": [{"citiesName": c} for c in
                                                  sorted({a["city"] for a in in_c if a["state"] == s})]}
                      for s in sorted({a["state"] for a in in_c})]
            tree.append({"countriesName": country, "states": states})
        return tree

    # ---- catalog dispatch -----------------------------------------------------------------
    def catalog(self, p, f):
        group, action = p.get("datagroup"), p.get("action")
        kw = " ".join(f.get("keyword", []))
        if group == "product":
            if action == "gearlist":
                return [{"key": g["key"], "label": g["label"], "icon": g["icon"]} for g in self.gears]
            if action == "filters":
                return self.product_filters(p.get("datatype"))
            if action == "search":
                hits = [x for x in self.products if x["gear"] == p.get("datatype") and self.product_matches(x, kw, f)]
                return [self.product_json(x) for x in sorted(hits, key=lambda x: x["model"].lower())]
            if action == "detail":
                prod = self.product(p.get("id", ""))
                if not prod:
                    return reply("Product not found", EMPTY_PRODUCT)
                return self.product_json(prod, detail=True)
            if action in ("wheretobuy", "wheretorent"):
                prod = self.product(p.get("id", ""))
                types = ("rental",) if action == "wheretorent" else ("reseller", "integrator")
                result = self.org_result(self.carriers(prod, types), p)
                return result if prod else reply("Product not found", result)
            if action == "globalsearch":
                hits = sorted((x for x in self.products if self.product_matches(x, kw, {})),
                              key=lambda x: x["model"].lower())
                page, per = max(to_int(p.get("page"), 1), 1), min(max(to_int(p.get("perpage"), 100), 1), MAX_PER_PAGE)
                items = hits[(page - 1) * per: page * per]
                first = (page - 1) * per + 1
                return {"total": len(hits), "per_page": per, "current_page": page,
                        "last_page": math.ceil(len(hits) / per), "from": first if items else None,
                        "to": first + len(items) - 1 if items else None,
                        "items": [self.product_json(x, gear=True) for x in items]}
            if action == "manufacturers":
                ids = {m for o in self.orgs if o["type"] == p.get("datatype") for m in o["productlines"]}
                return [self.org_json(m) for m in sorted((self.maker_by_id[i] for i in ids), key=lambda m: m["name"])]
        if group == "organization":
            otype = p.get("organizationtype")
            if action == "filters":
                return self.org_filters(otype)
            if action == "search":
                return self.org_result([o for o in self.dealers(otype) if self.org_matches(o, kw, f)], p)
            if action == "detail":
                org = next((o for o in self.orgs if str(o["id"]) == p.get("id")), None)
                return self.org_detail_json(org) if org else reply("Organization not found", EMPTY_ORG)
            if action == "locations":
                return self.locations(otype)
            if action == "cities":
                return sorted({o["address"]["city"] for o in self.dealers(otype)})
        if group == "glossary" and action == "search":
            terms = self.glossary.get(p.get("type"), [])
            titled = [t for t in terms if text_match(kw, t["title"])]
            described = [t for t in terms if t not in titled and text_match(kw, plain(t["description"]))]
            by_title = lambda t: t["title"].lower()
            return sorted(titled, key=by_title) + sorted(described, key=by_title)
        if group == "news":
            items = sorted(self.news["items"], key=lambda n: parsedate_to_datetime(n["pubDate"]), reverse=True)
            fields = ("id", "title", "content", "link", "pubDate", "author")
            if action == "latestnews":
                return [{k: n[k] for k in fields} for n in items[:LATEST_NEWS_COUNT]]
            if action == "listing":
                return [{k: n[k] for k in fields} for n in items if str(n["category"]) == p.get("category")]
            if action == "categories":
                return self.news["categories"]
        if group == "advertisement" and action == "get":
            return self.ad_configuration()
        return None

    def ad_configuration(self):
        a, spaces = self.ads, []
        for i, (page, extra) in enumerate(a["pages"].items()):
            zone = a["zoneBase"] + 10 * i
            zones = [{"position": a["banner"], "frequency": None,
                      "sizes": [{"target": None, "standard": zone + 1, "hd": zone + 2}]},
                     {"position": "CONTENT", "frequency": a["contentFrequency"],
                      "sizes": [{"target": None, "standard": zone + 3, "hd": zone + 4}]}]
            if "INTERSTITIAL" in extra:
                zones.append({"position": "INTERSTITIAL", "frequency": a["interstitialFrequency"],
                              "sizes": [{"target": "PHONE", "standard": zone + 5, "hd": zone + 6},
                                        {"target": "TABLET", "standard": zone + 7, "hd": zone + 8}]})
            spaces.append({"pageKey": page, "zones": zones})
        return {"application": a["application"], "accountId": a["accountId"], "adSpaces": spaces}

    def error_reporting(self, p):
        action, dtype = p.get("action"), p.get("dtype") or ""
        if action == "error_report_type_list":
            return [{"key": t["key"], "label": t["label"]} for t in self.report_types
                    if dtype in t.get("gears", [dtype])]
        if action == "error_report":
            keys = {t["key"] for t in self.report_types}
            if not self.product(p.get("itemid", "")) or p.get("report_type") not in keys:
                return reply("Unknown product or report type", [])
            with self.lock:
                self.report_count += 1
                return reply("Report %d received" % self.report_count, [], status="success")
        return None

    # ---- plain-text, XML and HTML calls ---------------------------------------------------
    def plain_call(self, disp, p):
        """Returns (http status, content type, text, extra headers) or None if unknown."""
        user, pwd = p.get("usrname", ""), p.get("pwrd", "")
        acc = self.account(user) if user else None
        csv = lambda *fields: (200, "text/plain; charset=utf-8", ",".join(str(x) for x in fields), {})
        if disp == "verifyaccountstatus":
            if not acc:
                return csv(0, "Unknown account")
            if not self.password_ok(acc, pwd):
                return csv(0, "Invalid password")
            if not acc["enabled"]:
                return csv(-1, "No access")
            return csv(1, acc["id"], acc["email"], acc["password"])
        if disp == "getaccountstatus":
            if not acc or not self.password_ok(acc, pwd):
                return csv("Invalid username or password")
            if not acc["enabled"] or not self.subscribed(acc):
                return csv("No active subscription")
            return csv(1, acc["subscriptionId"], acc["email"], acc["expires"])
        if disp == "createaccount":
            first, last = p.get("firstname", ""), p.get("lastname", "")
            if not EMAIL.match(user):
                return csv(-1, "Invalid email address")
            if not pwd or "," in pwd or not first or not last or "," in first + last:
                return csv(-1, "Missing or invalid account details")
            with self.lock:
                if self.account(user):
                    return csv(0, "Account already exists")
                # New ids follow the small seeded ids (the default user's id is far above them).
                new_id = max(a["id"] for a in self.accounts if a["id"] < 10 ** 7) + 1
                expires = (datetime.date.today() + datetime.timedelta(days=365)).isoformat()
                self.accounts.append({"id": new_id, "email": user, "password": pwd, "firstname": first,
                                      "lastname": last, "enabled": True, "subscriptionId": new_id,
                                      "expires": expires})
            return csv(1, new_id, user, pwd)
        if disp == "resetpassword":
            if not acc:
                return csv(0, "No account is registered with this email address")
            if not acc["enabled"]:
                return csv(-1, "Not allowed")
            return csv(1, "A new password has been sent to your email address")
        if disp == "userinformation" and p.get("action") == "get":
            acc = next((a for a in self.accounts if str(a["id"]) == p.get("id")), None)
            if not acc:
                return 404, "text/plain; charset=utf-8", "Unknown user", {}
            xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<User><FirstName>%s</FirstName><LastName>%s</LastName>'
                   '<EmailAddress>%s</EmailAddress><Password>%s</Password></User>'
                   % tuple(escape(acc[k]) for k in ("firstname", "lastname", "email", "password")))
            return 200, "text/xml; charset=utf-8", xml, {}
        if disp == "contactinformation":
            build = zlib.crc32(self.contacts.encode("utf-8")) & 0x7FFFFFFF
            return 200, "text/xml; charset=utf-8", self.contacts, {"Build-Number": str(build)}
        if disp == "versionchecker":
            return 200, "application/json; charset=utf-8", json.dumps(self.version), {}
        if disp == "advertisement":
            device = "tablet" if p.get("deviceaccess") == "tablet" else "phone"
            res = "hd" if p.get("resolution") == "hd" else "standard"
            size = {("phone", "standard"): (320, 480), ("phone", "hd"): (640, 960),
                    ("tablet", "standard"): (768, 1024), ("tablet", "hd"): (1536, 2048)}[(device, res)]
            page = self.ad_page.substitute(pagekey=escape(p.get("pagekey", "")), device=device, resolution=res,
                                           keywords=escape(p.get("keywords", "")), width=size[0], height=size[1])
            return 200, "text/html; charset=utf-8", page, {}
        return None

    def manual_page(self, pid):
        prod = self.product(pid)
        if not prod or not prod["manual"]:
            return None
        rows = "".join("<tr><th>%s</th><td>%s</td></tr>" % (escape(s["name"]), s["value"])
                       for g in prod["specifications"] for s in g["data"])
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>%s manual</title></head><body>" \
               "<h1>%s</h1>%s<table>%s</table></body></html>" % (escape(prod["model"]), escape(prod["model"]),
                                                                   prod["description"], rows)


# ---- helpers -------------------------------------------------------------------------------
EMPTY_PRODUCT = {"id": 0, "model": "", "code": "", "image": "", "manual": "", "description": "", "media": [],
                 "manufacturer": {"id": 0, "name": "", "website": ""}, "haswheretobuy": False,
                 "haswheretorent": False, "specifications": [], "product_type": "", "is_active": "0",
                 "is_obsolete": "0"}
EMPTY_ORG = {"id": 0, "name": "", "shortname": "", "image": "", "website": "", "description": "",
             "phonenumber": "", "social": [], "medialinks": [], "producttypes": [],
             "address": {"address": "", "city": "", "state": "", "country": ""}, "productlines": []}


class Reply:
    """An envelope that is not a plain success: status, message and the (right-shaped) data."""

    def __init__(self, message, data, status):
        self.message, self.data, self.status = message, data, status


def reply(message, data, status="error"):
    return Reply(message, data, status)


def plain(html_text):
    return " ".join(TAGS.sub(" ", html_text).split())


def fold(text):
    """Lower case without accents, so "montreal" finds "Montréal"."""
    return "".join(c for c in unicodedata.normalize("NFKD", text.lower()) if not unicodedata.combining(c))


def text_match(keyword, *fields):
    hay = fold(" ".join(fields))
    return all(token in hay for token in fold(keyword).split())


def below(node):
    """The ids of a filter value and of all its descendants."""
    return {node["id"]} | {i for c in node.get("more") or [] for i in below(c)}


def category_match(tree, category, ids):
    """Drop ids that are ancestors of another selected id, then match an id or its descendants."""
    nodes = {}

    def walk(ns):
        for n in ns:
            nodes[str(n["id"])] = n
            walk(n.get("more") or [])
    walk(tree)
    chosen = [nodes[i] for i in ids if i in nodes]
    leaves = [n for n in chosen if not any(o is not n and o["id"] in below(n) for o in chosen)]
    return any(category in below(n) for n in leaves)


def fv(vid, name):
    return {"id": vid, "name": name, "for": None, "more": None}


def filter_json(key, name, values, returntype="id", depends=None):
    return {"key": key, "name": name, "default": "", "showall": "true", "returntype": returntype,
            "filters": depends, "data": values}


def to_int(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def location(p):
    if p.get("_location-service") != "on":
        return None
    try:
        lat, lng = float(p.get("locationlat")), float(p.get("locationlng"))
    except (TypeError, ValueError):
        return None
    if (lat, lng) == (0.0, 0.0) or not (math.isfinite(lat) and math.isfinite(lng)):
        return None
    return lat, lng


def miles(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(h))


def png(seed):
    """A tiny 16x16 PNG whose colour comes from the requested path."""
    r, g, b = zlib.crc32(seed.encode("utf-8")).to_bytes(4, "big")[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * 16 for _ in range(16))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    backend = None

    def do_GET(self):
        self.handle_call(b"")

    def do_POST(self):
        self.handle_call(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def handle_call(self, body):
        url = urlsplit(self.path)
        if url.path == "/apipt.jsp":
            pairs = parse_qsl(url.query, keep_blank_values=True) + \
                parse_qsl(body.decode("latin-1"), keep_blank_values=True)
            p, f = {}, {}
            for key, value in pairs:
                m = FILTER_KEY.match(key)
                if m:
                    f[m.group(1)] = [v for v in value.split(",") if v.strip()]
                elif value not in ("", "null"):
                    p[key] = value
            disp = p.get("disp")
            if disp in ("catalog", "errorReportingAPI"):
                data = self.backend.catalog(p, f) if disp == "catalog" else self.backend.error_reporting(p)
                if data is None:
                    return self.send(404, "application/json; charset=utf-8",
                                     json.dumps({"status": "error", "message": "Unknown request", "data": None}))
                reply = data if isinstance(data, Reply) else Reply("", data, "success")
                return self.send(200, "application/json; charset=utf-8", json.dumps(
                    {"status": reply.status, "message": reply.message, "data": reply.data}, ensure_ascii=False))
            answer = self.backend.plain_call(disp, p)
            if answer:
                return self.send(*answer)
        elif re.search(r"\.(png|jpe?g)$", url.path, re.I):
            return self.send(200, "image/png", png(url.path))
        elif re.match(r"^/manuals/(\d+)\.html$", url.path):
            page = self.backend.manual_page(re.match(r"^/manuals/(\d+)", url.path).group(1))
            if page:
                return self.send(200, "text/html; charset=utf-8", page)
        self.send(404, "text/plain; charset=utf-8", "Not found")

    def send(self, status, content_type, body, headers=None):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)


def watch_parent(parent):
    while os.getppid() == parent:
        time.sleep(0.5)
    os._exit(0)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--subscriptions")
    ap.add_argument("--quiet", action="store_true", help="no request log on stderr")
    ap.add_argument("--exit-with-parent", action="store_true",
                    help="stop when the starting process ends (a test's ProcessBuilder)")
    args = ap.parse_args()
    if args.quiet:
        Handler.log_message = lambda *a: None
    if args.exit_with_parent:
        threading.Thread(target=watch_parent, args=(os.getppid(),), daemon=True).start()
    Handler.backend = Backend(os.path.join(here, "data"), args.subscriptions)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
