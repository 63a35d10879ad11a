#!/usr/bin/env python3
# Stands in for the PSTN telephony gateway (PSTNTask): checks the key PSTNTask computes, logs the
# phone call it would place, and answers OK or KO.
import hashlib, os, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from reply import reply

PSTN_TASK = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "java", "it", "quaretix", "net", "PSTNTask.java")
# the shared secret is the one PSTNTask holds in XMPP_ADMIN_PASSWORD
with open(PSTN_TASK, encoding="utf-8") as f:
	SECRET = re.search(r'XMPP_ADMIN_PASSWORD\s*=\s*"(.*)"', f.read()).group(1)


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlsplit(self.path)
		query = parse_qs(url.query)
		jid, recipient, key = (query.get(name, [""])[0] for name in ("jid", "recipient", "key"))
		answer = "KO"
		if url.path == "/comunicoio/call" and jid and recipient and key == hashlib.sha256((SECRET + jid + recipient).encode("utf-8")).hexdigest():
			print("call: would ring %s by phone for %s" % (jid.split("@")[0], recipient), flush=True)
			answer = "OK"
		body = answer.encode("utf-8")
		reply(self, 200, "text/plain; charset=UTF-8", body)


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", 8086), Handler).serve_forever()
