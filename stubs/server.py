#!/usr/bin/env python3
"""Stand-in for the outside servers of the seller app: the cloud backup API (CloudSync),
a licence server that always refuses (License), and a WooCommerce Store API (WebsiteImport).
Not the real servers.

Start:  python3 stubs/server.py --port PORT --data DIR
  --port 0 picks a free port; the server binds 127.0.0.1 only and prints one line
  "listening on PORT" (the real port) to stdout. DIR is created if missing.

Routes:
  /api.php?a=ACTION                  cloud API, state kept in memory per account (bearer token)
  /license.php?a=ACTION              licence server, always answers 200 {"ok": false, "error": ...}
  /wp-json/wc/store/v1/products      WooCommerce Store API, paged with per_page / page

Files in DIR written by the tester (all optional):
  web_orders.json, web_products.json, inbox.json   JSON arrays added to every pull
  old_server                                       if present, pull leaves out web_orders/web_products
  emails.json                                      {"email": "TOKEN"} accounts for recovery
  woo_products.json                                Store API product objects (missing = 404)
Files written by the server: DIR/mail/<email>.txt, the recovery code (the mail stand-in).
Python 3 standard library only.
"""
import argparse
import io
import json
import os
import re
import secrets
import threading
import time
import zipfile
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

MAX_UPLOAD = 5 * 1024 * 1024      # upload_xlsx limit, same as the app's
MAX_BODY = 64 * 1024 * 1024       # any larger body is refused without being read
CODE_TTL = 15 * 60                # recovery codes live 15 minutes
XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
LICENSE_ERRORS = {"license": "not_licensed", "activate": "bad_key",
                  "profile": "mail_failed", "verify_email": "bad_code"}

DATA = "."                        # set from --data
LOCK = threading.Lock()           # guards ACCOUNTS and CODES
ACCOUNTS = {}                     # token -> account dict, see new_account()
CODES = {}                        # recovery code -> (email, token, expiry time)

def now_ms():
    return int(time.time() * 1000)

def new_account():
    return {"backup": {}, "done": set(), "site_key": None, "pc_codes": [],
            "months": {}, "uploads": {}, "seq": 0}

# ---- xlsx, written by hand --------------------------------------------------

MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
PKG_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships"
HEAD = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
BAD_XML_CHARS = re.compile("[\x00-\x08\x0b\x0c\x0e-\x1f\ufffe\uffff]")

def cell(ref, value):
    if isinstance(value, (int, float)) and not isinstance(value, bool) and value == value \
            and abs(value) != float("inf"):
        return f'<c r="{ref}"><v>{value}</v></c>'
    text = escape(BAD_XML_CHARS.sub("", "" if value is None else str(value)))
    return f'<c r="{ref}" t="inlineStr"><is><t xml:space="preserve">{text}</t></is></c>'

def col(i):
    name = ""
    i += 1
    while i:
        i, r = divmod(i - 1, 26)
        name = chr(65 + r) + name
    return name

def build_xlsx(sheets):
    """sheets: [(name, rows)], rows a list of lists of str/number. Returns the file's bytes."""
    n = len(sheets)
    types = "".join(f'<Override PartName="/xl/worksheets/sheet{i}.xml" ContentType="application/'
                    f'vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/>'
                    for i in range(1, n + 1))
    parts = {
        "[Content_Types].xml": HEAD + '<Types xmlns="http://schemas.openxmlformats.org/package/2006/'
        'content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-'
        'package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/>'
        '<Override PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-'
        f'officedocument.spreadsheetml.sheet.main+xml"/>{types}</Types>',
        "_rels/.rels": HEAD + f'<Relationships xmlns="{PKG_REL_NS}"><Relationship Id="rId1" '
        f'Type="{REL_NS}/officeDocument" Target="xl/workbook.xml"/></Relationships>',
        "xl/workbook.xml": HEAD + f'<workbook xmlns="{MAIN_NS}" xmlns:r="{REL_NS}"><sheets>'
        + "".join(f'<sheet name="{escape(name)}" sheetId="{i}" r:id="rId{i}"/>'
                  for i, (name, _) in enumerate(sheets, 1)) + "</sheets></workbook>",
        "xl/_rels/workbook.xml.rels": HEAD + f'<Relationships xmlns="{PKG_REL_NS}">'
        + "".join(f'<Relationship Id="rId{i}" Type="{REL_NS}/worksheet" '
                  f'Target="worksheets/sheet{i}.xml"/>' for i in range(1, n + 1))
        + "</Relationships>",
    }
    for i, (_, rows) in enumerate(sheets, 1):
        body = "".join(f'<row r="{r}">' + "".join(cell(f"{col(c)}{r}", v) for c, v in enumerate(row))
                       + "</row>" for r, row in enumerate(rows, 1))
        parts[f"xl/worksheets/sheet{i}.xml"] = (HEAD + f'<worksheet xmlns="{MAIN_NS}">'
                                                f'<sheetData>{body}</sheetData></worksheet>')
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name, text in parts.items():
            z.writestr(name, text.encode("utf-8"))
    return out.getvalue()

def local_time(t):
    """Field t (ms since the epoch) as a local datetime, or None when it is not a usable number."""
    if not isinstance(t, (int, float)) or isinstance(t, bool):
        return None
    try:
        return datetime.fromtimestamp(t / 1000)
    except (OverflowError, OSError, ValueError):
        return None

def day(t):
    d = local_time(t)
    return d.strftime("%Y-%m-%d") if d else ""

def rows(backup, kind):
    value = backup.get(kind)
    return value if isinstance(value, list) else []

def workbook(sales, expenses):
    sales = [s for s in sales if isinstance(s, dict)]
    expenses = [e for e in expenses if isinstance(e, dict)]
    return build_xlsx([
        ("Sales", [["Date", "Customer", "Phone", "Product", "Amount", "Cost", "Pay method"]]
         + [[day(s.get("t")), s.get("n", ""), s.get("ph", ""), s.get("p", ""),
             s.get("a", 0), s.get("c", 0), s.get("pm", "")] for s in sales]),
        ("Expenses", [["Date", "Category", "Note", "Amount", "Paid with"]]
         + [[day(e.get("t")), e.get("cat", ""), e.get("note", ""), e.get("a", 0), e.get("pw", "")]
            for e in expenses]),
    ])

def build_months(backup):
    """One file per local month holding any sale, expense or budget entry: name -> (month, bytes, ms)."""
    groups = {}
    for kind in ("sales", "expenses", "budget"):
        for row in rows(backup, kind):
            d = local_time(row.get("t")) if isinstance(row, dict) else None
            if d:
                g = groups.setdefault(d.strftime("%Y-%m"), {"sales": [], "expenses": [], "budget": []})
                g[kind].append(row)
    built = now_ms()
    return {f"backup-{m}.xlsx": (m, workbook(g["sales"], g["expenses"]), built)
            for m, g in groups.items()}

def is_xlsx(data):
    try:
        with zipfile.ZipFile(io.BytesIO(data)) as z:
            return "xl/workbook.xml" in z.namelist()
    except (zipfile.BadZipFile, ValueError, OSError):
        return False

# ---- tester-written files ---------------------------------------------------

def read_json(name, default):
    path = os.path.join(DATA, name)
    if not os.path.exists(path):
        return default
    with open(path, encoding="utf-8") as f:
        value = json.load(f)
    if not isinstance(value, type(default)):
        raise ValueError(f"{name} must hold a JSON {type(default).__name__}")
    return value

# ---- cloud actions: (account, query, body) -> (status, payload[, content type]) ---------

def a_push(acc, q, body):
    payload = parse(body)
    if payload is None:
        return 400, {"error": "bad_json"}
    done = payload.pop("inbox_done", None)
    done = done if isinstance(done, list) else []
    with LOCK:
        acc["backup"] = payload
        acc["done"].update(str(x) for x in done if isinstance(x, (str, int)))
        acc["months"] = build_months(payload)
    return 200, {"ok": True}

def a_pull(acc, q, body):
    with LOCK:
        reply = {"sales": [], "expenses": [], "budget": [], "products": [], "business": {}}
        reply.update(acc["backup"])
        done = set(acc["done"])
    if not os.path.exists(os.path.join(DATA, "old_server")):
        reply["web_orders"] = read_json("web_orders.json", [])
        reply["web_products"] = read_json("web_products.json", [])
    reply["inbox"] = [row for row in read_json("inbox.json", [])
                      if not (isinstance(row, dict) and isinstance(row.get("item"), dict)
                              and str(row["item"].get("id")) in done)]
    return 200, reply

def a_site_key(acc, q, body):
    key = secrets.token_urlsafe(32)  # 32 bytes -> 43 URL-safe base64 characters
    with LOCK:
        acc["site_key"] = key
    return 200, {"site_key": key}

def a_pc_code(acc, q, body):
    code = f"{secrets.randbelow(10 ** 6):06d}"
    with LOCK:
        acc["pc_codes"].append(code)
    return 200, {"code": code}

def a_pc_revoke(acc, q, body):
    with LOCK:
        removed, acc["pc_codes"] = len(acc["pc_codes"]), []
    return 200, {"removed": removed}

def a_export(acc, q, body):
    with LOCK:
        backup = acc["backup"]
    return 200, workbook(rows(backup, "sales"), rows(backup, "expenses")), XLSX

def a_months(acc, q, body):
    with LOCK:
        files = [{"month": m, "name": name, "size": len(data), "time": t}
                 for name, (m, data, t) in acc["months"].items()]
    return 200, {"files": sorted(files, key=lambda f: f["month"], reverse=True)}

def a_mfile(acc, q, body):
    with LOCK:
        entry = acc["months"].get(q.get("name", ""))
    return (200, entry[1], XLSX) if entry else (404, {"error": "not_found"})

def a_upload_xlsx(acc, q, body):
    if len(body) > MAX_UPLOAD:
        return 413, {"error": "too_large"}
    if not is_xlsx(body):
        return 400, {"error": "not_xlsx"}
    base = "upload-" + datetime.now().strftime("%Y%m%d-%H%M%S")
    with LOCK:
        name, n = base + ".xlsx", 1
        while name in acc["uploads"]:
            n += 1
            name = f"{base}-{n}.xlsx"
        acc["seq"] += 1
        acc["uploads"][name] = (body, now_ms(), acc["seq"])
    return 200, {"ok": True, "name": name}

def a_files(acc, q, body):
    with LOCK:
        items = sorted(acc["uploads"].items(), key=lambda kv: (kv[1][1], kv[1][2]), reverse=True)
    return 200, {"files": [{"name": n, "size": len(d), "time": t} for n, (d, t, _) in items]}

def a_file(acc, q, body):
    with LOCK:
        entry = acc["uploads"].get(q.get("name", ""))
    return (200, entry[0], XLSX) if entry else (404, {"error": "not_found"})

def a_register(q, body):
    token = secrets.token_urlsafe(24)
    with LOCK:
        ACCOUNTS[token] = new_account()
    return 200, {"token": token}

def a_recover_start(q, body):
    email = str((parse(body) or {}).get("email", "")).strip().lower()
    emails = {str(k).strip().lower(): v for k, v in read_json("emails.json", {}).items()}
    token = emails.get(email) if email else None
    if not isinstance(token, str) or not token:
        return 404, {"error": "no_account"}
    with LOCK:
        for old in [c for c, (e, _, _) in CODES.items() if e == email]:
            del CODES[old]  # a new code replaces the older one for this email
        code = f"{secrets.randbelow(10 ** 6):06d}"
        while code in CODES:
            code = f"{secrets.randbelow(10 ** 6):06d}"
        CODES[code] = (email, token, time.time() + CODE_TTL)
    os.makedirs(os.path.join(DATA, "mail"), exist_ok=True)
    with open(os.path.join(DATA, "mail", re.sub(r"[/\\]", "_", email) + ".txt"), "w") as f:
        f.write(code)
    return 200, {"ok": True}

def a_recover_finish(q, body):
    code = "".join(ch for ch in str((parse(body) or {}).get("code", "")) if ch.isdigit())
    with LOCK:
        entry = CODES.get(code)
        if entry is None:
            return 400, {"error": "bad_code"}
        if time.time() > entry[2]:
            return 400, {"error": "code_expired"}
        del CODES[code]
        ACCOUNTS.setdefault(entry[1], new_account())  # a token only named in emails.json starts empty
    return 200, {"token": entry[1]}

PUBLIC = {"register": a_register, "recover_start": a_recover_start,
          "recover_finish": a_recover_finish}
PRIVATE = {"push": a_push, "pull": a_pull, "site_key": a_site_key, "pc_code": a_pc_code,
           "pc_revoke": a_pc_revoke, "export": a_export, "months": a_months, "mfile": a_mfile,
           "upload_xlsx": a_upload_xlsx, "files": a_files, "file": a_file}

def parse(body):
    """The body as a JSON object, or None when it is not one (an empty body counts as {})."""
    try:
        value = json.loads(body.decode("utf-8")) if body.strip() else {}
    except (ValueError, UnicodeDecodeError):
        return None
    return value if isinstance(value, dict) else None

# ---- HTTP -------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    server_version = "SellerStub/1.0"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def send(self, status, payload, ctype="application/json", headers=()):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            return self.send(400, {"error": "bad_length"})
        if length > MAX_BODY:
            self.close_connection = True
            return self.send(413, {"error": "too_large"})
        body = self.rfile.read(length) if length > 0 else b""
        try:
            if url.path == "/api.php":
                self.send(*self.cloud(q.get("a", ""), q, body))
            elif url.path == "/license.php":
                self.send(200, {"ok": False, "error": LICENSE_ERRORS.get(q.get("a", ""), "bad_action")})
            elif url.path == "/wp-json/wc/store/v1/products" and method == "GET":
                self.woo(q)
            else:
                self.send(404, {"error": "not_found"})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # e.g. a broken tester-written file
            self.send(500, {"error": "server_error", "detail": str(e)})

    def cloud(self, action, q, body):
        if action in PUBLIC:
            return PUBLIC[action](q, body)
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        with LOCK:
            acc = ACCOUNTS.get(token) if token else None
        if acc is None:
            return 401, {"error": "unauthorized"}
        if action not in PRIVATE:
            return 400, {"error": "bad_action"}
        return PRIVATE[action](acc, q, body)

    def woo(self, q):
        if not os.path.exists(os.path.join(DATA, "woo_products.json")):
            return self.send(404, {"code": "rest_no_route", "message": "No route was found."})
        products = read_json("woo_products.json", [])

        def number(key, default):
            try:
                return int(q.get(key, default))
            except ValueError:
                return default
        per_page = min(max(number("per_page", 10), 1), 100)
        page = max(number("page", 1), 1)
        items = products[(page - 1) * per_page: page * per_page]
        pages = (len(products) + per_page - 1) // per_page
        self.send(200, items, headers=[("X-WP-Total", str(len(products))),
                                       ("X-WP-TotalPages", str(pages))])

def main():
    global DATA
    ap = argparse.ArgumentParser(description="Stand-in for the seller app's outside servers.")
    ap.add_argument("--port", type=int, default=0, help="port on 127.0.0.1, 0 = pick a free one")
    ap.add_argument("--data", required=True, help="directory for tester-written and mail files")
    args = ap.parse_args()
    DATA = os.path.abspath(args.data)
    os.makedirs(DATA, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
