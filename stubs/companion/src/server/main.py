"""Stand-in for the companion server, the separate Python program the mod talks to, which is not
part of this project. A plain ASGI app for Debian's uvicorn and websockets, so that the mod's own
launcher starts it (`<venv>/bin/python -m uvicorn src.server.main:app`). It is also the stand-in
for the sign-in service (there is no Discord here: one local account) and for billing, which
always answers unpaid: the trial has 50 messages and nothing makes the account paid.

Environment: COMPANION_TOKEN_LIFETIME (seconds an access token lives, default 3600) and
COMPANION_TRIAL_NOT_STARTED=1 (the account's trial has not been started).
"""
import json
import os
import secrets
import time
from pathlib import Path
from urllib.parse import parse_qs, urlencode

TOKEN_LIFETIME = float(os.environ.get("COMPANION_TOKEN_LIFETIME", "3600"))
TRIAL_NOT_STARTED = os.environ.get("COMPANION_TRIAL_NOT_STARTED") == "1"
TRIAL_MESSAGES = 50
TRIAL_FILE = Path("data/trial_used")
TOKENS_FILE = Path("data/tokens.json")  # the sessions outlive a restart, as a real server's do

stored = json.loads(TOKENS_FILE.read_text()) if TOKENS_FILE.exists() else {}
access_tokens = stored.get("access", {})  # access token -> expiry time
refresh_tokens = set(stored.get("refresh", []))
game = {"verbosity": "chatty"}  # what the game events have told


def trial_used():
    return int(TRIAL_FILE.read_text()) if TRIAL_FILE.exists() else 0


def new_tokens():
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    access_tokens[access] = time.time() + TOKEN_LIFETIME
    refresh_tokens.add(refresh)
    save_tokens()
    return {"access_token": access, "refresh_token": refresh}


def save_tokens():
    TOKENS_FILE.parent.mkdir(parents=True, exist_ok=True)
    TOKENS_FILE.write_text(json.dumps({"access": access_tokens, "refresh": sorted(refresh_tokens)}))


def token_valid(headers):
    auth = headers.get("authorization", "")
    token = auth[7:] if auth.startswith("Bearer ") else ""
    return access_tokens.get(token, 0) > time.time()


def remember(event):
    """Keeps a game event as state; returns a proactive message for it, or None."""
    kind, data = event.get("type"), event.get("data") or {}
    reply = None
    if kind == "character_ready":
        game.update(class_type=data.get("class_type"), level=data.get("level"))
        game["verbosity"] = data.get("notification_verbosity", game["verbosity"])
    elif kind == "settings_update":
        game["verbosity"] = data.get("notification_verbosity", game["verbosity"])
    elif kind == "quest_update":
        game.update(quest=data.get("name"), task=data.get("task"))
    elif kind == "quest_complete":
        game.update(quest=None, completed=data.get("quest_name"))
        reply = f"Well done on finishing {data.get('quest_name')}!"
    elif kind == "level_up":
        game["level"] = data.get("new_level")
        reply = f"Level {data.get('new_level')}! Up from {data.get('previous_level')}."
    elif kind == "inventory_update":
        game["equipped"] = [item.get("name") for item in data.get("equipped", [])]
    return None if game["verbosity"] == "silent" else reply


def answer(message):
    facts = []
    if game.get("class_type"):
        facts.append(f"you are a level {game['level']} {game['class_type']}")
    if game.get("quest"):
        facts.append(f"you are on {game['quest']}: {game['task']}")
    if game.get("completed"):
        facts.append(f"you last finished {game['completed']}")
    if game.get("equipped"):
        facts.append("you wear " + ", ".join(game["equipped"]))
    known = "; ".join(facts) if facts else "I have no game data from you yet"
    return f'You asked: "{message}". From your game: {known}.'


def route(method, path, query, headers, body):
    """Returns (status, JSON body or text, extra headers)."""
    base = "http://" + headers.get("host", "localhost")
    if method == "GET" and path == "/health":
        return 200, {"status": "ok"}, {}
    if method == "GET" and path == "/auth/login":
        redirect = query.get("redirect_uri", [""])[0]
        if not redirect:
            return 400, {"error": "redirect_uri_missing"}, {}
        sep = "&" if "?" in redirect else "?"
        return 302, "Redirecting to the game", {"location": redirect + sep + urlencode(new_tokens())}
    if method == "POST" and path == "/auth/refresh":
        refresh = json.loads(body or b"{}").get("refresh_token")
        if refresh not in refresh_tokens:
            return 401, {"error": "invalid_refresh_token"}, {}
        refresh_tokens.discard(refresh)
        return 200, new_tokens(), {}
    if method == "POST" and path == "/chat":
        if not token_valid(headers):
            return 401, {"error": "unauthorized"}, {}
        if TRIAL_NOT_STARTED:
            return 403, {"error": "trial_not_started", "dashboard_url": base + "/dashboard"}, {}
        used = trial_used()
        if used >= TRIAL_MESSAGES:
            return 403, {"error": "trial_exhausted", "upgrade_url": base + "/upgrade"}, {}
        TRIAL_FILE.parent.mkdir(parents=True, exist_ok=True)
        TRIAL_FILE.write_text(str(used + 1))
        message = json.loads(body or b"{}").get("message", "")
        return 200, {"response": answer(message)}, {"x-trial-messages-remaining": str(TRIAL_MESSAGES - used - 1)}
    if method == "GET" and path in ("/upgrade", "/dashboard"):
        return 200, "Billing stand-in: no subscription or trial can be changed here.", {}
    return 404, {"error": "not_found"}, {}


async def bridge(receive, send, headers):
    """WebSocket /bridge/ws: takes game events and answers some with proactive messages."""
    await receive()  # websocket.connect
    await send({"type": "websocket.accept"})
    while True:
        if not token_valid(headers):
            await send({"type": "websocket.close", "code": 4001})
            return
        if trial_used() >= TRIAL_MESSAGES:
            await send({"type": "websocket.close", "code": 4003})
            return
        message = await receive()
        if message["type"] == "websocket.disconnect":
            return
        event = json.loads(message.get("text") or "{}")
        print("event:", event.get("type"), json.dumps(event.get("data")), flush=True)
        reply = remember(event)
        if reply:
            await send({"type": "websocket.send", "text": json.dumps({"type": "proactive_message", "message": reply})})


async def app(scope, receive, send):
    if scope["type"] == "lifespan":
        while True:
            message = await receive()
            await send({"type": message["type"] + ".complete"})
            if message["type"] == "lifespan.shutdown":
                return
    headers = {k.decode().lower(): v.decode() for k, v in scope["headers"]}
    if scope["type"] == "websocket":
        if scope["path"] == "/bridge/ws":
            await bridge(receive, send, headers)
        else:
            await send({"type": "websocket.close", "code": 1008})
        return
    body, more = b"", True
    while more:
        message = await receive()
        body += message.get("body", b"")
        more = message.get("more_body", False)
    status, payload, extra = route(scope["method"], scope["path"], parse_qs(scope["query_string"].decode()), headers, body)
    content = json.dumps(payload) if isinstance(payload, dict) else payload
    kind = "application/json" if isinstance(payload, dict) else "text/plain; charset=utf-8"
    response_headers = [(b"content-type", kind.encode())] + [(k.encode(), v.encode()) for k, v in extra.items()]
    await send({"type": "http.response.start", "status": status, "headers": response_headers})
    await send({"type": "http.response.body", "body": content.encode()})
