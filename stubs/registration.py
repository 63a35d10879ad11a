#!/usr/bin/env python3
# Stands in for the registration server (registrationUrl): /Request gives the phone's XMPP account
# on the local Prosody a new 5-digit password and logs the SMS it would send; /Register sets one.
# Each account is put in the roster group "tutti" that all registered users share (Prosody's mod_groups),
# and the members already online get it in their rosters at once, with a roster push.
import os, re, secrets, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from reply import reply

STUBS = os.path.dirname(os.path.abspath(__file__))
CONFIG = os.path.join(STUBS, "prosody", "prosody.cfg.lua")
GROUPS = os.path.join(STUBS, "..", "target", "prosody-data", "groups.txt")
DOMAIN = "localhost"
PHONE = re.compile(r"\+?[0-9]{6,15}")
GROUPS_LOCK = threading.Lock()
# mod_groups fills a roster when it is loaded: the rosters of online sessions are filled again
# (its roster-load hook) and each one that now holds the newcomer is pushed to its clients
PUSH_NEWCOMER = ('> local rm, h = require "core.rostermanager", prosody.hosts["%(domain)s"]; '
	'for user, s in pairs(h.sessions) do if s.roster then '
	'h.events.fire_event("roster-load", { username = user, host = "%(domain)s", roster = s.roster }); '
	'if s.roster["%(jid)s"] then rm.roster_push(user, "%(domain)s", "%(jid)s") end end end')


def prosodyctl(*args):
	cmd = ["prosodyctl", "--config", CONFIG] + list(args)
	if os.geteuid() == 0:
		cmd = ["runuser", "-u", "prosody", "--"] + cmd
	return subprocess.run(cmd, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL).returncode == 0


def set_password(phone, password):
	# prosodyctl register creates the account, or overwrites the password of an existing one
	return prosodyctl("register", phone, DOMAIN, password) and join_group(phone)


def join_group(phone):
	# a new member is appended under [tutti]; the reload makes the next roster loads hold it
	jid = "%s@%s" % (phone, DOMAIN)
	member = jid + "\n"
	with GROUPS_LOCK:
		with open(GROUPS, "a+") as f:
			f.seek(0)
			if member in f.readlines():
				return True
			f.write(member)
		return prosodyctl("shell", "module", "reload", "groups", DOMAIN) and prosodyctl("shell", PUSH_NEWCOMER % {"domain": DOMAIN, "jid": jid})


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlsplit(self.path)
		query = parse_qs(url.query)
		phone = query.get("phone", [""])[0]
		answer = "KO"
		if PHONE.fullmatch(phone):
			if url.path == "/Request":
				password = "%05d" % secrets.randbelow(100000)
				if set_password(phone, password):
					print("SMS to %s from COMUNICO-IO: Comunico-IO password: %s" % (phone, password), flush=True)
					answer = "OK"
			elif url.path == "/Register":
				password = query.get("password", [""])[0]
				if password and set_password(phone, password):
					answer = "OK"
		body = answer.encode("utf-8")
		reply(self, 200 if url.path in ("/Request", "/Register") else 404, "text/plain; charset=UTF-8", body)


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", 8081), Handler).serve_forever()
