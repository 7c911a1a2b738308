"""Stand-in for ChatFam's chat server, with just the endpoints that ChatApi.kt calls.

python3 stubs/chat_server.py [--port 8080] [--data FILE]

Listens on 127.0.0.1 and keeps everything in memory. FILE is JSON of the form
{"users": [{id, phone, user, nombre, clave}], "chats": [{id, send, receives, chat, fecha, hora}]}:
the app sends no messages, so this is where a run gets some.
"""
import argparse
import json
import re
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

USER_FIELDS = ("id", "phone", "user", "nombre")
users = []  # each with clave and, once sent, firebaseToken
chats = []
sessions = {}  # token -> user


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def public(user):
    return {key: user[key] for key in USER_FIELDS}


def open_session(user, body):
    if body.get("firebaseToken"):
        user["firebaseToken"] = body["firebaseToken"]
    token = secrets.token_hex(16)
    sessions[token] = user
    return {"token": token, "user": public(user)}


def register(body):
    fields = {key: str(body.get(key) or "").strip() for key in ("phone", "user", "nombre", "clave")}
    missing = [key for key, value in fields.items() if not value]
    if missing:
        raise Refused(400, "Faltan datos: " + ", ".join(missing))
    if any(user["user"] == fields["user"] for user in users):
        raise Refused(409, "El usuario ya existe")
    user = dict(fields, id=max((user["id"] for user in users), default=0) + 1)
    users.append(user)
    return open_session(user, body)


def login(body):
    user = next((user for user in users if user["user"] == body.get("user")), None)
    if user is None or user["clave"] != body.get("clave"):
        raise Refused(401, "Usuario o clave incorrectos")
    return open_session(user, body)


class Handler(BaseHTTPRequestHandler):
    def caller(self):
        auth = self.headers.get("Authorization", "")
        user = sessions.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if user is None:
            raise Refused(401, "Sesion no valida")
        return user

    def answer(self, route):
        try:
            status, result = 200, route()
        except Refused as refused:
            status, result = refused.status, {"message": str(refused)}
        data = json.dumps(result).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        def route():
            handler = {"/api/register": register, "/api/login": login}.get(self.path)
            if handler is None:
                raise Refused(404, "Ruta no encontrada")
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            except ValueError:
                raise Refused(400, "JSON no valido")
            return handler(body if isinstance(body, dict) else {})
        self.answer(route)

    def do_GET(self):
        def route():
            chat = re.fullmatch(r"/api/chats/(\d+)", self.path)
            if self.path != "/api/users" and chat is None:
                raise Refused(404, "Ruta no encontrada")
            me = self.caller()
            if chat is None:
                return [public(user) for user in users if user["id"] != me["id"]]
            pair = {me["id"], int(chat.group(1))}
            between = [m for m in chats if {m["send"], m["receives"]} == pair]
            return sorted(between, key=lambda m: (m["fecha"], m["hora"], m["id"]))
        self.answer(route)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in chat server for ChatFam")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data")
    args = parser.parse_args()
    if args.data:
        with open(args.data) as file:
            data = json.load(file)
        users.extend(data.get("users", []))
        chats.extend(data.get("chats", []))
    print(f"Chat server on http://127.0.0.1:{args.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
