# Stand-in for the Zebra label printer, a device: listens on TCP 9100 and appends the bytes of each
# connection to the file named by its argument, so a run can read the ZPL that arrived.
import socketserver, sys


class Zebra(socketserver.StreamRequestHandler):
    def handle(self):
        dados = self.rfile.read()
        with open(sys.argv[1], "ab") as f:
            f.write(dados)


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(("", 9100), Zebra).serve_forever()
