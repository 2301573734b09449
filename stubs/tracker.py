"""Stand-in for the event's tracker, which can't be reached here: serves on 127.0.0.1 the runs in
RUNS_FILE (starttime<TAB>name a line) and the AMOUNTs' sum as the total."""
import json
import sys
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, HTTPServer

port, runs_file, amounts = int(sys.argv[1]), sys.argv[2], sys.argv[3:]


class Tracker(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == '/search/?type=run&event=19':
            with open(runs_file) as f:
                runs = [line.rstrip('\n').split('\t', 1) for line in f if line.strip()]
            page = [{'fields': {'name': name, 'starttime': start}} for start, name in runs]
        elif self.path == '/event/19?json':
            page = {'agg': {'amount': str(sum(map(Decimal, amounts), Decimal(0)))}}
        else:
            return self.send_error(404)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(page).encode())


HTTPServer(('127.0.0.1', port), Tracker).serve_forever()
