/*
 * Holds one set of Diffie-Hellman domain values: prime and subprime bit lengths, a counter, the
 * values p, q and g, and a seed, each read and replaced through its own getter and setter pair.
 */
package com.rsa.jcm.ec;

class DhParamHolder {

  private int primeLength;
  private int subprimeLength;
  private int counter;
  private BigValue p;
  private DualElement seed;
  private BigValue q;
  private BigValue g;

  /**
   * Starts p, q, g and seed as new empty objects rather than null, so a getter called before its
   * setter still returns an object; each setter stores the reference it is given.
   */
  public DhParamHolder() {
    this.p = new BigValue();
    this.seed = new DualElement();
    this.q = new BigValue();
    this.g = new BigValue();
  }

  void setPrimeLength(int number) {
    this.primeLength = number;
  }

  int getPrimeLength() {
    return this.primeLength;
  }

  void setSubprimeLength(int number) {
    this.subprimeLength = number;
  }

  int getSubprimeLength() {
    return this.subprimeLength;
  }

  void setCounter(int number) {
    this.counter = number;
  }

  int getCounter() {
    return this.counter;
  }

  void setP(BigValue prime) {
    this.p = prime;
  }

  BigValue getP() {
    return this.p;
  }

  void setSeed(DualElement seedvalue) {
    this.seed = seedvalue;
  }

  DualElement getSeed() {
    return this.seed;
  }

  void setQ(BigValue prime) {
    this.q = prime;
  }

  BigValue getQ() {
    return this.q;
  }

  void setG(BigValue gen) {
    this.g = gen;
  }

  BigValue getG() {
    return this.g;
  }

}
