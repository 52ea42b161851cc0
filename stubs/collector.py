"""Stand-in for the statistics collector (param_biz_url, path /collectData/moduleserverfilter/).

The agent POSTs gzip(base64(JSON {"header", "body"})) with request headers "version",
"channel" ("gzip") and "bizCode" (EventHandler.sendHttpPost). The collector decodes the
post, keeps the JSON and answers HTTP 200 with the JSON that object.ServerResponse reads:
{"code", "message", "uploadPolicy", "uploadInterval", "maxSilentPeriod"}; code 128 is
success, 137 (illegal parameter) answers a post it can not decode.
Used by stubs/server.py: handle(path, headers, body_bytes) -> (status, body_bytes), collected().
"""
import base64
import gzip
import json
import threading

_lock = threading.Lock()
_posts = []

SETTINGS = {"uploadPolicy": 5, "uploadInterval": 60, "maxSilentPeriod": 100}


def _answer(code, message):
    return 200, json.dumps(dict(SETTINGS, code=code, message=message)).encode("utf-8")


def handle(path, headers, body_bytes):
    try:
        data = body_bytes
        if headers.get("channel") == "gzip":
            data = gzip.decompress(data)
        post = json.loads(base64.b64decode(data).decode("utf-8"))
        if not isinstance(post.get("header"), dict) or not isinstance(post.get("body"), dict):
            raise ValueError("header and body expected")
    except Exception as e:
        return _answer(137, "illegal parameter: %s" % e)
    with _lock:
        _posts.append(post)
    return _answer(128, "ok")


def collected():
    with _lock:
        return list(_posts)
