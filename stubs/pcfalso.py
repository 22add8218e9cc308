"""The fake PC that the stand-ins of Windows programs in this folder act on (not product code).

The fake PC is the folder named by the PC_FALSO variable. Its file pc.txt describes the disks and
the drive letters, one a line, fields split by "|":
  disco | number | bytes | model | bus | Windows on it (sim/não) | GPT, MBR or RAW | serial [| falha]
  letra | letter | disk number | folder of the volume (inside the PC folder, or an absolute path)
  programa | the Windows path of the program (the start script puts dolly.jar there)
A serial left empty can't be read; "falha" marks a disk that fails when it is wiped. Each volume
is a folder of real files; a disk's new partitions are made as folders discoN/pK.
Run as a script, it prints the local folder of the program's path.
"""
import os
import re
import sys


class PC:
    def __init__(self):
        self.raiz = os.environ.get("PC_FALSO") or sys.exit("PC_FALSO does not name the fake PC's folder")
        self.comentarios, self.discos, self.letras, self.programa = [], {}, {}, ""
        with open(os.path.join(self.raiz, "pc.txt"), encoding="utf-8") as f:
            for linha in f:
                c = [x.strip() for x in linha.rstrip("\n").split("|")]
                if c[0] == "disco":
                    self.discos[int(c[1])] = {"Number": c[1], "Size": c[2], "FriendlyName": c[3], "BusType": c[4],
                                              "IsBoot": "True" if c[5] == "sim" else "False",
                                              "PartitionStyle": c[6], "SerialNumber": c[7],
                                              "falha": len(c) > 8 and c[8] == "falha"}
                elif c[0] == "letra":
                    self.letras[c[1].upper()] = (int(c[2]), c[3])
                elif c[0] == "programa":
                    self.programa = c[1]
                else:
                    self.comentarios.append(linha.rstrip("\n"))

    def salvar(self):
        with open(os.path.join(self.raiz, "pc.txt"), "w", encoding="utf-8") as f:
            for linha in self.comentarios:
                f.write(linha + "\n")
            for d in self.discos.values():
                f.write(" | ".join(["disco", d["Number"], d["Size"], d["FriendlyName"], d["BusType"],
                                    "sim" if d["IsBoot"] == "True" else "não", d["PartitionStyle"],
                                    d["SerialNumber"]] + (["falha"] if d["falha"] else [])) + "\n")
            for letra, (disco, pasta) in sorted(self.letras.items()):
                f.write(f"letra | {letra} | {disco} | {pasta}\n")
            if self.programa:
                f.write(f"programa | {self.programa}\n")

    def pasta(self, letra):
        """The folder of a drive letter, or None when no volume has it."""
        if letra.upper() not in self.letras:
            return None
        return os.path.join(self.raiz, self.letras[letra.upper()][1])

    def local(self, caminho):
        """The folder or file that a Windows path (C:\\Users) names; other paths are taken as they are."""
        m = re.match(r"^([A-Za-z]):[\\/]?(.*)$", caminho)
        if not m:
            return caminho
        pasta = self.pasta(m.group(1))
        if pasta is None:
            return None
        partes = [p for p in re.split(r"[\\/]", m.group(2)) if p]
        return os.path.join(pasta, *partes)

    def letra_de(self, caminho):
        """The drive letter whose folder holds a local path, or None."""
        alvo = os.path.realpath(caminho)
        melhor, tamanho = None, -1
        for letra in self.letras:
            pasta = os.path.realpath(self.pasta(letra))
            if (alvo == pasta or alvo.startswith(pasta + os.sep)) and len(pasta) > tamanho:
                melhor, tamanho = letra, len(pasta)
        return melhor


if __name__ == "__main__":
    pc = PC()
    print(pc.local(pc.programa))
