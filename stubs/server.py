#!/usr/bin/env python3
"""Stand-in for Google and the vendor: Tasks REST API in memory, plain sign-in, refusing licence check,
latest version. Usage: server.py port [Takeout Tasks.json to preload]"""
import gzip, json, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlparse

lists, tasks = {}, {}  # list id -> list; list id -> {task id -> task}


def add(table, body):
    body["id"] = uuid.uuid4().hex
    table[body["id"]] = body
    if table is lists:
        tasks[body["id"]] = {}
    return body


class Handler(BaseHTTPRequestHandler):

    def reply(self, code, body="", location=None):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = dict(parse_qsl(url.query))
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        while self.headers.get("Transfer-Encoding") == "chunked" and (size := int(self.rfile.readline(), 16)):
            body += self.rfile.read(size + 2)[:-2]  # the client library sends gzip in chunks
        body = (gzip.decompress(body) if self.headers.get("Content-Encoding") == "gzip" else body).decode()
        if url.path == "/auth":
            return self.reply(302, "", query["redirect_uri"] + "?" + urlencode({"code": 1, "state": query.get("state", "")}))
        if url.path == "/token":
            return self.reply(200, {"access_token": uuid.uuid4().hex, "token_type": "Bearer", "expires_in": 3600})
        if url.path in ("/licence", "/version"):
            return self.reply(403, "invalid") if url.path == "/licence" else self.reply(200, "1.1")
        parts = url.path.split("/")[3:]  # users @me lists [id] | lists {id} tasks [id]
        table = lists if parts[:3] == ["users", "@me", "lists"] else tasks.get(parts[1]) if parts[2:3] == ["tasks"] else None
        if table is None or len(parts) == 4 and parts[3] not in table:
            return self.reply(404)
        if len(parts) == 3 and self.command == "GET":
            items, end = list(table.values()), int(query.get("pageToken", 0)) + 2  # short pages make clients page
            page = {"items": items[end - 2:end]}
            return self.reply(200, dict(page, nextPageToken=str(end)) if end < len(items) else page)
        if len(parts) == 3:
            return self.reply(200, add(table, json.loads(body)))
        if self.command == "DELETE":
            del table[parts[3]]
            return self.reply(204)
        if self.command == "PUT":
            table[parts[3]].clear()
        table[parts[3]].update(json.loads(body), id=parts[3])
        self.reply(200, table[parts[3]])

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET


if __name__ == "__main__":
    for task_list in json.load(open(sys.argv[2]))["items"] if len(sys.argv) > 2 else []:
        for task in add(lists, task_list).pop("items", []):
            add(tasks[task_list["id"]], task)
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    print("Serving on port", server.server_port, flush=True)
    server.serve_forever()
