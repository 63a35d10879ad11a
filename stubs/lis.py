#!/usr/bin/env python3
# Stands in for the Italian Sign Language (LIS) gloss server (lisUrl + /IS): the gloss of text=T is
# T in upper case without its articles and prepositions.
import json, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from reply import reply

DROPPED = set("""il lo la i gli le l un uno una un di a da in con su per tra fra
	del dello della dei degli delle dell al allo alla ai agli alle all dal dallo dalla dai dagli dalle dall
	nel nello nella nei negli nelle nell sul sullo sulla sui sugli sulle sull col coi""".split())


class Handler(BaseHTTPRequestHandler):
	def do_POST(self):
		# UrlEncodedFormEntity encodes as ISO-8859-1 unless the request names another charset
		charset = self.headers.get_content_charset("iso-8859-1")
		form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("ascii"), encoding=charset)
		text = form.get("text", [""])[0]
		words = [w for w in re.findall(r"\w+", text.lower()) if w not in DROPPED]
		answer = {"status": True, "data": {"is": " ".join(words).upper()}} if text.strip() and self.path == "/IS" else {"status": False}
		body = json.dumps(answer, ensure_ascii=False).encode("utf-8")
		reply(self, 200, "application/json; charset=UTF-8", body)


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", 8083), Handler).serve_forever()
