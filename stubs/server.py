#!/usr/bin/env python3
"""Stand-in server for local runs and tests: the real servers can't be reached here.

It stands in for:
  - the account server (common.http.Host.Passport): a plain sign-in stand-in that keeps in memory
    the accounts, tickets (rtkt per login, tkt per app) and verification codes it issued; paths
    /uac/m/<BasicWsApi method name> (see common/ws/RequestBuilder), plus the api.support calls
    /uac/api/user/... and /api/score/..., and the avatar images it hands out (/headimage/<uid>.png);
  - the assist-message server (Host.AssistMsgHost): /uacassist/message/getconfig, pull, count;
  - the statistics collector (param_biz_url): paths under /collectData/, handled by stubs/collector.py.
Framing as the SDK sends it: POST, gzip JSON body; replies are gzip JSON without Content-Encoding,
in the envelope {"rcode": 0, "message": "...", ...flat fields, lists under "list"} (0 = ok).
Known app: appId "1000001" (示例游戏). No SMS leaves here: read the codes with GET /stub/code.
Admin calls (plain JSON): GET /stub/ping; POST /stub/account {"username","password","phone"[,"idcard":true]
[,"score","exchanged"]} -> {"uid"}; GET /stub/code?phone=P -> {"code"}; POST /stub/message {"uid", ...pull fields}
-> {}; POST /stub/config {"appid"[,"popup","reddots","showwin","menus"]} -> the app's assist config;
GET /stub/collected -> the statistics posts received.
Start: python3 stubs/server.py   (port 80)
"""
import gzip
import hashlib
import itertools
import json
import os
import random
import re
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

APPS = {"1000001": "示例游戏"}
SIGN_SALT = "SIGN_SALT_PLACEHOLDER"  # dynamicLoginGetActivateCode: sign = md5(phone + salt)
SMS_CHANNELS = "10690000001;10690000002"  # one-key register: numbers the SIM texts
# codes of this stand-in
OK, NO_ACCOUNT, PHONE_PRESENT, BAD_PASSWORD, BAD_CODE, BAD_ARGS = 0, 1001, 1002, 1004, 1005, 1008
BAD_TICKET, UNKNOWN_APP, ACK_AUTHORIZE, BAD_IDCARD, BAD_REALNAME = 1016, 1020, 1030, 1068, 1069

lock = threading.RLock()
uids = itertools.count(10000001)
accounts = {}       # uid -> account dict
rtkts = {}          # rtkt -> uid
tkts = {}           # tkt -> (uid, appid)
tokens = {}         # access_token -> (uid, appid)
authorized = set()  # (uid, appid) the user consented to
codes = {}          # phone -> last verification code sent
sims = {}           # imsi/ccid -> phone of the account registered by one-key register
messages = {}       # uid -> queued assist messages
configs = {}        # appid -> assist config (getconfig); popup/reddots "1" = off, showwin "0" = show
DEFAULT_CONFIG = {"popup": "0", "reddots": "0", "showwin": "0", "menus": "[]"}  # fewer than 3 menus = default panel


class Fail(Exception):
    def __init__(self, code, message, **fields):
        Exception.__init__(self, message)
        self.code, self.fields = code, fields


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def secret():
    return "%032x" % random.getrandbits(128)


def need(req, *keys):
    for key in keys:
        if not req.get(key):
            raise Fail(BAD_ARGS, "missing " + key)
    return [req[k] for k in keys]


def check_app(req):
    appid = req.get("appid") or ""
    if appid and appid not in APPS:
        raise Fail(UNKNOWN_APP, "unknown app " + appid)
    return appid


def find_account(name):
    for acc in accounts.values():
        if name and name in (acc["username"], acc["phone"]):
            return acc
    return None


def new_account(username="", password=None, phone="", idcard=False, score=0, exchanged=0):
    uid = str(next(uids))
    accounts[uid] = {"uid": uid, "username": username or phone or uid, "phone": phone, "email": "",
                     "pwd": md5(password) if password else "", "nickname": username or phone or uid,
                     "gender": "", "birthday": "", "idcard_needed": bool(idcard), "idcard": "",
                     "realname": "", "score": int(score), "exchanged": int(exchanged)}
    return accounts[uid]


def check_pwd(acc, pwd):
    if not acc["pwd"] or (pwd or "").lower() != acc["pwd"]:
        raise Fail(BAD_PASSWORD, "wrong password")


def ticket_owner(uid, tkt):
    """account of a valid app ticket (checked against uid when given)."""
    owner = tkts.get(tkt, (None,))[0]
    if not tkt or not owner or (uid and uid != owner):
        raise Fail(BAD_TICKET, "invalid ticket")
    return accounts[owner]


def send_code(phone):
    codes[phone] = "%06d" % random.randint(0, 999999)
    return {}


def use_code(phone, code):
    if not code or codes.get(phone) != code:
        raise Fail(BAD_CODE, "wrong verification code")
    del codes[phone]


def login_ok(acc):
    rtkt = secret()
    rtkts[rtkt] = acc["uid"]
    return {"uid": acc["uid"], "rtkt": rtkt}


def idcard_flags(acc):
    """setidcard "1": the real-name step is asked (until bindIdCard); setidcardskip "1": it may be skipped."""
    return {"setidcard": "1" if acc["idcard_needed"] and not acc["idcard"] else "0", "setidcardskip": "1"}


def user_fields(acc, host):
    return {"uid": acc["uid"], "username": acc["username"], "nickname": acc["nickname"],
            "phone": acc["phone"], "email": acc["email"], "gender": acc["gender"],
            "birthday": acc["birthday"],
            "headimage": acc.get("headimage") or "http://%s/headimage/%s.png" % (host, acc["uid"])}


def phone_of(req):
    phone, = need(req, "phone")
    if not re.fullmatch(r"1\d{10}", phone):
        raise Fail(1000, "invalid phone")
    return phone


# ---------------------------------------------------------------- account server: /uac/m/<call>

def login(req, host):
    account, pwd = need(req, "account", "pwd")
    check_app(req)
    acc = find_account(account)
    if not acc:
        raise Fail(NO_ACCOUNT, "no such account")
    check_pwd(acc, pwd)
    return login_ok(acc)


def dynamicLoginGetActivateCode(req, host):
    phone = phone_of(req)
    check_app(req)
    if (req.get("sign") or "").lower() != md5(phone + SIGN_SALT):
        raise Fail(BAD_ARGS, "bad sign")
    return send_code(phone)


def dynamicLogin(req, host):
    phone, code = need(req, "phone", "code")
    check_app(req)
    use_code(phone, code)
    acc = find_account(phone) or new_account(phone=phone)
    return dict(login_ok(acc), isSetPwd=bool(acc["pwd"]))


def login4app(req, host):
    uid, rtkt = need(req, "uid", "rtkt")
    appid = check_app(req)
    if rtkts.get(rtkt) != uid:
        raise Fail(BAD_TICKET, "invalid rtkt")
    tkt = secret()
    tkts[tkt] = (uid, appid)
    return {"tkt": tkt}


def checkTKT(req, host):
    check_app(req)
    ticket_owner(req.get("uid"), req.get("tkt"))
    return {}


def checkToken(req, host):
    check_app(req)
    if not tokens.get(req.get("access_token") or "") or req.get("openid") != tokens[req["access_token"]][0]:
        raise Fail(BAD_TICKET, "invalid token")
    return {}


def checkPassword(req, host):
    acc = accounts.get(req.get("uid")) or find_account(req.get("account"))
    if not acc:
        raise Fail(NO_ACCOUNT, "no such account")
    check_pwd(acc, req.get("pwd"))
    return {}


def logout(req, host):
    ticket_owner(req.get("uid"), req.get("tkt"))
    del tkts[req["tkt"]]
    return {}


def getAppInfo(req, host):
    appid, = need(req, "appid")
    check_app(req)
    return {"appid": appid, "appname": APPS[appid]}


def getBasicUserInfo(req, host):
    check_app(req)
    return user_fields(ticket_owner(req.get("uid"), req.get("tkt")), host)


def updateUserItem(req, host):
    acc = ticket_owner(req.get("uid"), req.get("tkt"))
    key, = need(req, "key")
    acc[key] = req.get("value", "")
    return {}


def checkAuthorized(req, host):
    uid, appid = need(req, "uid", "appid")
    check_app(req)
    if (uid, appid) not in authorized:
        raise Fail(ACK_AUTHORIZE, "authorization required")
    return {}


def authorize(req):
    appid, = need(req, "appid")
    check_app(req)
    acc = ticket_owner(req.get("uid"), req.get("tkt"))
    authorized.add((acc["uid"], appid))
    return acc, appid


def getTokenImplicit(req, host):
    acc, appid = authorize(req)
    token = secret()
    tokens[token] = (acc["uid"], appid)
    return dict(idcard_flags(acc), openid=acc["uid"], access_token=token, refresh_token=secret(),
                expires_in="7200")


def getAuthCode(req, host):
    acc, appid = authorize(req)
    return dict(idcard_flags(acc), code=secret())


def bindIdCard(req, host):
    acc = ticket_owner(req.get("uid"), req.get("tkt"))
    if not re.fullmatch(r"\d{17}[\dXx]", req.get("idcard") or ""):
        raise Fail(BAD_IDCARD, "invalid id card")
    if not req.get("name"):
        raise Fail(BAD_REALNAME, "invalid real name")
    acc["idcard"], acc["realname"] = req["idcard"], req["name"]
    return {}


def docheckbindcard(req, host):
    check_app(req)
    return idcard_flags(ticket_owner(req.get("uid"), req.get("tkt")))


def registerPhoneGetActivateCode(req, host):
    phone = phone_of(req)
    check_app(req)
    if find_account(phone):
        raise Fail(PHONE_PRESENT, "phone already registered", phone=phone)
    return send_code(phone)


forwardPhoneGetActivateCode = registerPhoneGetActivateCode


def registerPhone(req, host):
    phone, code, pwd = need(req, "phone", "code", "pwd")
    check_app(req)
    if find_account(phone):
        raise Fail(PHONE_PRESENT, "phone already registered", phone=phone)
    use_code(phone, code)
    acc = new_account(phone=phone, username=req.get("nickname", ""))
    acc["pwd"] = pwd.lower()
    return {"accountid": acc["uid"]}


def forwardPhone(req, host):
    phone, code, uid, pwd = need(req, "phone", "code", "uid", "pwd")
    check_app(req)
    acc = accounts.get(uid)
    if not acc:
        raise Fail(NO_ACCOUNT, "no such account")
    if find_account(phone):
        raise Fail(PHONE_PRESENT, "phone already registered", phone=phone)
    use_code(phone, code)
    acc.update(phone=phone, username=phone, pwd=pwd.lower())
    return {}


def findpwdPhoneGetActivateCode(req, host):
    phone = phone_of(req)
    check_app(req)
    if not find_account(phone):
        raise Fail(NO_ACCOUNT, "no such account")
    return send_code(phone)


def findpwdPhoneSetPwd(req, host):
    phone, code, pwd = need(req, "phone", "code", "pwd")
    acc = find_account(phone)
    if not acc:
        raise Fail(NO_ACCOUNT, "no such account")
    use_code(phone, code)
    acc["pwd"] = pwd.lower()
    return {}


def sim_id(req):
    return req.get("simid") or req.get("imsi") or req.get("ccid") or ""


def getSMSChannels(req, host):
    check_app(req)
    if not sim_id(req):
        raise Fail(BAD_ARGS, "no sim card")
    return {"smschannel": SMS_CHANNELS}


def checkPresentOnActivate(req, host):
    check_app(req)
    phone = sims.get(sim_id(req))
    if phone and find_account(phone):
        raise Fail(PHONE_PRESENT, "phone already registered", phone=phone)
    return {}


def pollingOnActivate(req, host):
    """The SMS the SIM sent to a channel can't reach here: take it as arrived on the first poll."""
    simid = sim_id(req)
    if not simid:
        raise Fail(BAD_ARGS, "no sim card")
    check_app(req)
    phone = sims.get(simid) or "13" + re.sub(r"\D", "", simid)[-9:].rjust(9, "0")
    if find_account(phone):
        raise Fail(PHONE_PRESENT, "phone already registered", phone=phone)
    sims[simid] = phone
    acc = new_account(phone=phone)
    return {"phone": phone, "uid": acc["uid"], "tkt": login_ok(acc)["rtkt"]}


ACCOUNT_CALLS = {f.__name__: f for f in [
    login, dynamicLoginGetActivateCode, dynamicLogin, login4app, checkTKT, checkToken,
    checkPassword, logout, getAppInfo, updateUserItem, checkAuthorized, getTokenImplicit,
    getAuthCode, bindIdCard, docheckbindcard, registerPhoneGetActivateCode, registerPhone,
    forwardPhone, findpwdPhoneGetActivateCode, findpwdPhoneSetPwd, getSMSChannels,
    checkPresentOnActivate, pollingOnActivate]}
ACCOUNT_CALLS.update(getBasicUserInfo=getBasicUserInfo, forwardPhoneGetActivateCode=forwardPhoneGetActivateCode)


# ---------------------------------------------------------------- api.support: user and score

def token_owner(openid, token):
    owner = tokens.get(token or "")
    if not owner or owner[0] != openid:
        raise Fail(BAD_TICKET, "invalid token")
    return accounts[owner[0]]


def support_user(call, req, host):
    """The body is the caller's bundle as JSON: openId, access_token, appId, ..."""
    check_app({"appid": req.get("appId")})
    acc = token_owner(req.get("openId"), req.get("access_token"))
    if call == "change_nickname_by_token":
        acc["nickname"] = need(req, "nickname")[0]
    elif call == "change_headimg_by_token":
        acc["headimage"] = need(req, "headimage")[0]
    elif call == "change_userinfo_by_token":
        key, value = need(req, "change_key", "change_value")
        acc[key] = value
    elif call not in ("get_basic_user_info", "get_detail_user_info"):
        raise Fail(404, "no such call")
    return user_fields(acc, host)


def support_score(call, req, host):
    check_app({"appid": req.get("appId")})
    acc = token_owner(req.get("openId"), req.get("accessToken"))
    return {"total_score": acc["score"], "exchanged_score": acc["exchanged"],
            "exchangable_score": acc["score"] - acc["exchanged"]}


# ---------------------------------------------------------------- assist-message server

def assist(call, req, host):
    check_app(req)
    if call == "getconfig":
        return configs.get(req.get("appid"), DEFAULT_CONFIG)
    if call == "pull":
        return {"list": messages.pop(req.get("uid") or "", [])}
    if call == "count":
        return {}
    raise Fail(404, "no such call")


# ---------------------------------------------------------------- HTTP

def png(rgb=(64, 128, 224), size=16):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def collector():
    import collector as module
    return module


def admin_account(req):
    username, password, phone = req.get("username", ""), req.get("password", ""), req.get("phone", "")
    if find_account(username) or find_account(phone):
        raise Fail(PHONE_PRESENT, "account exists")
    acc = new_account(username, password, phone, req.get("idcard"), req.get("score", 0), req.get("exchanged", 0))
    return {"uid": acc["uid"]}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def admin(self, obj, status=200):
        self.reply(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def dispatch(self, body):
        url = urlparse(self.path)
        path, query = url.path, parse_qs(url.query)
        if path.startswith("/collectData/"):
            status, data = collector().handle(self.path, self.headers, body)
            return self.reply(status, data)
        if path.startswith("/stub/"):
            return self.stub(path, query, body)
        if path.startswith("/headimage/"):
            return self.reply(200, png(), "image/png")
        try:
            req = json.loads(gzip.decompress(body).decode("utf-8")) if body else {}
        except (OSError, ValueError):
            return self.reply(400, b"")
        host = self.headers.get("Host") or "localhost"
        parts = path.strip("/").split("/")
        try:
            with lock:
                if path.startswith("/uac/m/") and parts[-1] in ACCOUNT_CALLS:
                    fields = ACCOUNT_CALLS[parts[-1]](req, host)
                elif path.startswith("/uac/api/user/"):
                    fields = support_user(parts[-1], req, host)
                elif path.startswith("/api/score/"):
                    fields = support_score(parts[-1], req, host)
                elif path.startswith("/uacassist/message/"):
                    fields = assist(parts[-1], req, host)
                else:
                    return self.reply(404, b"")
            envelope = dict(fields, rcode=OK, message="ok")
        except Fail as fail:
            envelope = dict(fail.fields, rcode=fail.code, message=str(fail))
        data = json.dumps(envelope, ensure_ascii=False).encode("utf-8")
        self.reply(200, gzip.compress(data), "application/octet-stream")

    def stub(self, path, query, body):
        try:
            req = json.loads(body.decode("utf-8")) if body else {}
            with lock:
                if path == "/stub/ping":
                    return self.admin({"ok": True})
                if path == "/stub/collected":
                    return self.admin(collector().collected())
                if path == "/stub/account":
                    return self.admin(admin_account(req))
                if path == "/stub/code":
                    phone = query.get("phone", [""])[0]
                    return self.admin({"code": codes.get(phone, "")})
                if path == "/stub/config":
                    need(req, "appid")
                    appid = check_app(req)
                    configs[appid] = dict(configs.get(appid, DEFAULT_CONFIG),
                                          **{k: v for k, v in req.items() if k in DEFAULT_CONFIG})
                    return self.admin(configs[appid])
                if path == "/stub/message":
                    message = {k: v for k, v in req.items() if k != "uid"}
                    messages.setdefault(str(req.get("uid", "")), []).append(message)
                    return self.admin({})
        except Fail as fail:
            return self.admin({"code": fail.code, "message": str(fail)}, 409)
        except ValueError:
            return self.admin({"message": "bad json"}, 400)
        self.admin({}, 404)

    def do_GET(self):
        self.dispatch(b"")

    def do_POST(self):
        self.dispatch(self.read_body())


if __name__ == "__main__":
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(("", 80), Handler).serve_forever()
