/*
 * Plain holder of sixteen double values and an int count, with no behaviour of its own.
 */
package app.linkage;

class CoefficientSet {
   double valueE;
   double valueG;
   double valueQ;
   double valueF;
   double valueN;
   double valueB;
   double valueD;
   double valueM;
   double valueH;
   double valueL;
   double valueO;
   double valueA;
   double valueC;
   double valueJ;
   double valueK;
   double valueP;
   int count;
}
